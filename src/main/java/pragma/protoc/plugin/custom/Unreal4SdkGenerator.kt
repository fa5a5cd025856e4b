/*
 * Turns a protoc plugin request into Unreal Engine C++ sources by building template contexts from
 * protobuf descriptors and rendering mustache templates. generate keeps only requested files that
 * declare messages or enums and writes a header per file, plus a .cpp when the file has visible
 * messages. It also gathers message and oneof contexts across all files for the RTTI, player-data
 * RTTI, types-map and Any-metadata outputs. Native names come from generatedTypeInternal and field
 * types from generatedType(field). createOneOfTemplateContexts writes each oneof's native name
 * into the shared qualifiedToNativeType map, and createMessageTemplateContexts reads those entries
 * back, so the oneof step must run first.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.compiler.PluginProtos
import pragma.PragmaOptions
import pragma.PragmaOptions.PragmaBackendType

class Unreal4SdkGenerator(val args: Array<String> = arrayOf(), fileWrapper: PragmaProtoFileWrapper = PragmaProtoFileWrapper()) : MustacheSdkGenerator(args, fileWrapper) {
    /**
     * Holds per-message output in three lists: the forward-declared native type name, header
     * definitions and .cpp implementations; generate flattens each list across a file's messages
     * in dependency order.
     */
    private data class MessageSnippets(val forwardDeclarations: List<String>, val definitions: List<String>, val implementations: List<String>)

    /**
     * Plain concatenation, e.g. packageRoot "Game", serviceName "Match", sessionName "Player"
     * gives "GameMatchPlayerServiceRaw".
     */
    override fun rawServiceClassName(packageRoot: String, serviceName: String, sessionName: String): String {
        return "${packageRoot}${serviceName}${sessionName}ServiceRaw"
    }

    override fun generate(target: String, request: PluginProtos.CodeGeneratorRequest): Iterable<PluginProtos.CodeGeneratorResponse.File> {
        val protoFileList = request.protoFileList
        // A file counts only if it declares at least one message or enum; files holding only
        // services get no DTO output and are dropped from the dependency info below, so no
        // generated header includes them.
        val filesWithTypes = protoFileList.filter {
            it.messageTypeCount > 0 || it.enumTypeCount > 0
        }.map {
            it.name
        }.toSet()

        val dependencies = generateDependencyInfo(request).filter { filesWithTypes.contains(it.key) }

        // A file must both declare types and be listed in fileToGenerate; other files in the
        // request only serve as imports and feed dependency info.
        val filesToGenerate = protoFileList.filter {
            filesWithTypes.contains(it.name) && request.fileToGenerateList.contains(it.name)
        }

        // Runs once over every selected file before any per-file context is built, since field
        // types are resolved while the contexts are created.
        populateQualifiedToNativeTypeMap(filesToGenerate)

        // Substring match of each file name against every playerDataProtoFiles entry; a file that
        // matches any entry goes into the player-data RTTI as well as the full RTTI.
        val playerDataFiles = filesToGenerate.filter { fileToGenerate ->
            playerDataProtoFiles.any {
                fileToGenerate.name.contains(it)
            }
        }

        // The player-data lists are always subsets of the all-file lists filled in the same loop.
        val playerDataMessageContexts = mutableListOf<MessageTemplateContext>()
        val playerDataOneOfContexts = mutableListOf<OneOfTemplateContext>()

        val allFilenames = mutableListOf<String>()
        val allMessageContexts = mutableListOf<MessageTemplateContext>()
        val allOneOfContexts = mutableListOf<OneOfTemplateContext>()

        val responses = mutableListOf<PluginProtos.CodeGeneratorResponse.File>()

        val fileResponses = filesToGenerate.map { file ->
            val dependencySortedMessages = getDependencySortedMessages(file).filter { hasExternalVisibility(it) }
            val outputFilename = outputFilename(file)
            val namespace = generateCustomNamespace(file)
            // Oneof contexts are also rebuilt inside createMessageSnippets; every build writes the
            // same key and native name into qualifiedToNativeType, so repeating it is harmless.
            val oneofContexts = dependencySortedMessages.map { createOneOfTemplateContexts(namespace, it) }.flatten()
            val messageSnippets = dependencySortedMessages.map { createMessageSnippets(namespace, it) }

            val forwardDeclarations = messageSnippets.map { it.forwardDeclarations }.flatten()
            val headerSnippets = messageSnippets.map { it.definitions }.flatten()
            val cppSnippets = messageSnippets.map { it.implementations }.flatten()

            val enumContexts = file.enumTypeList.map { createEnumTemplateContext(namespace, it) }

            allFilenames += outputFilename
            // first is the primary message context; its oneof contexts reach the RTTI through
            // allOneOfContexts instead.
            allMessageContexts += dependencySortedMessages.map { createMessageTemplateContexts(namespace, it).first }
            if (playerDataFiles.contains(file)) {
                playerDataMessageContexts += dependencySortedMessages.map { createMessageTemplateContexts(namespace, it).first }
            }

            if (oneofContexts.isNotEmpty()) {
                allOneOfContexts += oneofContexts
                if (playerDataFiles.contains(file)) {
                    playerDataOneOfContexts += oneofContexts
                }
            }

            // google/protobuf imports are skipped, and mapNotNull drops any import that declares
            // no types, because dependencies is keyed only by typed files.
            val deps = file.dependencyList.filter { !it.contains("google/protobuf") }.mapNotNull { dependencies[it] }

            val headerTemplateContext = mapOf(
                "dependencies" to deps,
                "sourceFile" to file.name,
                "outputFileName" to outputFilename,
                "forwardDeclarations" to forwardDeclarations,
                "messages" to headerSnippets,
                "enums" to enumContexts)
            val headerName = unrealOutputHeaderFilepath(target, outputFilename)
            val headerContent = compileTemplate("unreal4/Dto.h.mustache", headerTemplateContext)
            val files = mutableListOf(generatedFile(headerName, headerContent))
            // Every visible message adds at least a MessageSnippet.cpp implementation, so a file
            // whose only types are enums produces a header and no .cpp.
            if (cppSnippets.isNotEmpty()) {
                val cppTemplateContext = mapOf("outputFileName" to outputFilename, "messages" to cppSnippets)
                val cppName = unrealOutputCppFilepath(target, outputFilename)
                val cppContent = compileTemplate("unreal4/Dto.cpp.mustache", cppTemplateContext)
                files += generatedFile(cppName, cppContent)
            }
            files
        }
        // flatten keeps the order of filesToGenerate, header before .cpp for each file.
        responses += fileResponses.flatten()

        val rtti = generateRtti(target, allFilenames, allMessageContexts, allOneOfContexts)
        // The player-data RTTI includes only the output names of matched files, which are the same
        // names allFilenames holds for them.
        val playerDataRtti = generatePlayerDataRtti(target, playerDataFiles.map { outputFilename(it) }, playerDataMessageContexts, playerDataOneOfContexts)
        responses.add(rtti)
        responses.add(playerDataRtti)
        // Responses are added in a fixed order: DTO files, RTTI, player-data RTTI, raw services,
        // types map, then Any metadata.
        responses.addAll(rawServices(target, filesToGenerate))
        responses.addAll(generateTypesMap(target, request, dependencies))
        responses.addAll(generateAnyMetadata(target, request, dependencies))
        return responses
    }

    /**
     * Renders both the header and the source from one GeneratedServicesContext, at fixed names
     * directly under target.
     */
    override fun generatedServiceRegistration(target: String, playerServices: List<String>, partnerServices: List<String>): List<PluginProtos.CodeGeneratorResponse.File> {
        val context = GeneratedServicesContext(playerServices, partnerServices)
        val files = arrayOf(
                generatedFile("$target/PragmaGeneratedServiceRegistration.h",
                        compileTemplate("unreal4/GeneratedServiceRegistration.h.mustache", context)),
                generatedFile("$target/PragmaGeneratedServiceRegistration.cpp",
                        compileTemplate("unreal4/GeneratedServiceRegistration.cpp.mustache", context))
        )

        return files.toList()
    }

    /**
     * Only SOCIAL maps to "SOCIAL"; every other value, including the option's default when unset,
     * gives "GAME".
     */
    override fun getFileBackendType(file: FileDescriptorProto): String {
        val overrideName = file.options.getExtension(PragmaOptions.backendType)
        return when (overrideName) {
            PragmaBackendType.SOCIAL -> "SOCIAL"
            else -> "GAME"
        }

    }

    /**
     * Adds the UENUM specifier text and the optional explicit underlying type that the Unreal enum
     * templates render.
     */
    class EnumTemplateContextUnreal(nativeType: String, enumValues: List<EnumValueTemplateContext>, val ue4Annotations: String, val underlyingType: String) : EnumTemplateContext(nativeType, enumValues)

    /**
     * hasAddonSerialization tells the message templates that extra serialization code for oneof
     * wrappers is required.
     */
    class MessageTemplateContextUnreal(nativeType: String, fields: List<MessageFieldTemplateContext>, oneOfTypes: List<String>, val hasAddonSerialization: Boolean) : MessageTemplateContext(nativeType, fields, oneOfTypes)

    /**
     * Oneof snippets are added before the message snippet so the header defines each wrapper
     * struct before the message that holds it as a field.
     */
    private fun createMessageSnippets(namespace: String, message: DescriptorProto): MessageSnippets {
        val (primaryMessage, oneofMessages) = createMessageTemplateContexts(namespace, message)
        val forwardDeclarations = listOf(primaryMessage.nativeType)

        val definitions = mutableListOf<String>()
        val implementations = mutableListOf<String>()

        if (oneofMessages.isNotEmpty()) {
            for (oneof in oneofMessages) {
                // Oneofs flagged optional render through the Optional templates; all others use
                // the OneOf templates.
                val snippetName = if (oneof.isOptional) "Optional" else "OneOf"
                definitions += compileTemplate("unreal4/${snippetName}Snippet.h.mustache", oneof)
                implementations += compileTemplate("unreal4/${snippetName}Snippet.cpp.mustache", oneof)
            }
        }

        definitions += compileTemplate("unreal4/MessageSnippet.h.mustache", primaryMessage)
        implementations += compileTemplate("unreal4/MessageSnippet.cpp.mustache", primaryMessage)

        return MessageSnippets(forwardDeclarations, definitions, implementations)
    }

    /**
     * The list index i lines up with FieldDescriptorProto.oneofIndex because fields are grouped by
     * that index and oneofDeclList is walked in declaration order. Example: namespace "Game",
     * message "Foo" and a oneof converted to "MyChoice" give wrapper type
     * "FPragma_Game_Foo_MyChoice" and enum "EPragma_Game_Foo_MyChoiceType".
     */
    override protected fun createOneOfTemplateContexts(namespace: String, message: DescriptorProto): List<OneOfTemplateContext> {
        val oneOfFields = message.fieldList.filter { it.hasOneofIndex() }.groupBy { it.oneofIndex }
        return message.oneofDeclList.mapIndexed { i, oneof ->
            val oneOfParentFieldName = generatedType(namespace, message)
            val oneOfParentField = snakeToPascal(oneof.name)
            val oneOfType = generatedTypeInternal(SdkGenerator.ProtobufType.Message, namespace, "${message.name}_$oneOfParentField")
            val oneOfEnum = generatedTypeInternal(SdkGenerator.ProtobufType.Enum, namespace, "${message.name}_${oneOfParentField}Type")

            // A oneof index with no grouped fields yields an empty field list instead of failing.
            val fields = oneOfFields[i]?.map { field ->

                val fieldName = snakeToPascal(field.name)
                // Message and enum members count as structs or enums, except those isFixed128
                // accepts, which are left out even though they are message-typed.
                val isStructOrEnum = (field.type == Type.TYPE_ENUM || field.type == Type.TYPE_MESSAGE) && !isFixed128(field)
                SdkGenerator.OneOfFieldTemplateContext(
                        generatedType(field),
                        fieldName,
                        fieldName.replaceFirstChar { it.lowercase() },
                        jsonType(field),
                        isStructOrEnum,
                        isPrimitiveField(field)
                )
            } ?: emptyList()

            // Side effect that createMessageTemplateContexts depends on: its oneof wrapper field
            // looks up this exact qualifiedOneofName key and throws if it is absent.
            qualifiedToNativeType[qualifiedOneofName(namespace, message.name, i)] = oneOfType
            SdkGenerator.OneOfTemplateContext(
                oneOfType,
                oneOfEnum,
                fields,
                oneOfParentFieldName,
                oneOfParentField,
                optionalOneOfIndexes(message).contains(i)
            )
        }
    }

    /**
     * Map fields compile into nested map-entry types, so only other nested types are rejected; any
     * real nested message or enum aborts generation.
     */
    protected override fun createMessageTemplateContexts(namespace: String, message: DescriptorProto): Pair<MessageTemplateContext, List<OneOfTemplateContext>> {
        if (message.nestedTypeList.count { !it.options.mapEntry } > 0) {
            throw IllegalStateException("Nested protobuf type defs are not currently supported in Unreal type generation")
        }

        val oneofMessages = createOneOfTemplateContexts(namespace, message)
        // The Fixed128 struct keeps the name FPragma_Fixed128 whatever its namespace or
        // unrealTypeName override.
        val messageNativeType = if (message.name == "Fixed128") "FPragma_Fixed128" else generatedType(namespace, message)

        // Oneof members are left out here because each oneof is represented by one wrapper field
        // added below; fields whose typeName is in ignoredTypeNames are dropped entirely.
        val fields = message.fieldList.filter { !it.hasOneofIndex() }.filter { !ignoredTypeNames.contains(it.typeName) }.map { field ->
            val nativeType = generatedType(field)
            val name = field.name
            // Blueprint specifiers are emitted unless the message name or the field's native type
            // is in notExposedToBlueprintTypes, e.g. an int64 field gets an empty specifier
            // string; the last argument marks TMap-typed fields.
            MessageFieldTemplateContext(nativeType, snakeToPascal(name), generatedTypeDefaultValue(field),
                    if (!notExposedToBlueprintTypes.contains(message.name) && !notExposedToBlueprintTypes.contains(nativeType)) {
                        "VisibleAnywhere, BlueprintReadOnly, Category=Pragma"
                    } else {
                        ""
                    }, nativeType.contains("TMap"))
        }.toMutableList()

        // One Transient wrapper field per oneof, with no default value; the lookup succeeds
        // because createOneOfTemplateContexts ran at the top of this method and recorded every
        // index.
        val oneOfFields = message.oneofDeclList.mapIndexed { i, oneof ->
            val oneofType = qualifiedToNativeType[qualifiedOneofName(namespace, message.name, i)]
                    ?: throw IllegalStateException("Oneof ${oneof.name} in message ${message.name} has no qualified name has created for it.")
            MessageFieldTemplateContext(oneofType, snakeToPascal(oneof.name), "", "Transient", false)
        }

        fields += oneOfFields

        val oneOfTypes = oneofMessages.map { it.oneOfType }
        // Any message with at least one oneof needs the addon serialization path.
        val hasAddonSerialization = oneofMessages.isNotEmpty()

        val primaryMessage = MessageTemplateContextUnreal(messageNativeType, fields, oneOfTypes, hasAddonSerialization)
        return Pair(primaryMessage, oneofMessages)
    }

    private fun isBlueprintableEnum(proto: EnumDescriptorProto) = proto.name != "PragmaError" && proto.name != "ExtError"

    override fun createEnumTemplateContext(namespace: String, type: EnumDescriptorProto): EnumTemplateContext {
        val nativeType = generatedType(namespace, type)
        val enumValues = type.valueList.map { EnumValueTemplateContext(it.name, it.number) }
        val ue4Annotations = if (isBlueprintableEnum(type)) "BlueprintType, Category=Pragma" else ""
        val underlyingType = if (isBlueprintableEnum(type)) " : uint8" else ""
        return EnumTemplateContextUnreal(nativeType, enumValues, ue4Annotations, underlyingType)
    }

    /**
     * An empty or unset unrealEnumName option falls back to the proto enum name.
     */
    override fun getEnumName(type: EnumDescriptorProto): String {
        val overrideName = type.options.getExtension(PragmaOptions.unrealEnumName)
        return if (overrideName.isNullOrEmpty()) type.name else overrideName
    }

    /**
     * An empty or unset unrealTypeName option falls back to the proto message name.
     */
    override fun getTypeName(type: DescriptorProto): String {
        val overrideName = type.options.getExtension(PragmaOptions.unrealTypeName)
        return if (overrideName.isNullOrEmpty()) type.name else overrideName
    }

    private fun generateTypesMap(target: String, request: PluginProtos.CodeGeneratorRequest, dependencies: Map<String, GeneratedDependencyInfoTemplateContext>): Iterable<PluginProtos.CodeGeneratorResponse.File> {
        val filesWithApiTypes = filterSdkApiFiles(request)
        if (filesWithApiTypes.isEmpty()) return emptyList<PluginProtos.CodeGeneratorResponse.File>()

        // Entries are sorted by native type so the generated map has a stable order across runs.
        val backendTypes = filesWithApiTypes.flatMap { file ->
            file.messageTypeList.filter { isSdkApiType(it) }.map { message ->
                val namespace = generateCustomNamespace(file)
                val nativeType = generatedType(namespace, message)
                BackendTypeTemplateContext(backendTypeName(file, message.name), nativeType)
            }
        }.sortedBy { it.nativeType }

        val deps = filesWithApiTypes.mapNotNull { dependencies[it.name] }

        val templateContext = mapOf("backendTypes" to backendTypes,
                "dependencies" to deps)

        return listOf(PluginProtos.CodeGeneratorResponse.File.newBuilder().setName("$target/PragmaGeneratedTypes.h")
                .setContent(compileTemplate("unreal4/GeneratedTypes.mustache", templateContext)).build())
    }

    private fun generateAnyMetadata(target: String, request: PluginProtos.CodeGeneratorRequest, dependencies: Map<String, GeneratedDependencyInfoTemplateContext>): Iterable<PluginProtos.CodeGeneratorResponse.File> {
        val filesWithTypeRegistryEntries = filterTypeRegistryFiles(request)

        val backendTypes = filesWithTypeRegistryEntries.flatMap { file ->
            file.messageTypeList.filter { isTypeRegistryType(it) }.map { message ->
                val namespace = generateCustomNamespace(file)
                val nativeType = generatedType(namespace, message)
                // Each entry pairs the message's typeRegistryId option with its native type;
                // results are sorted by native type for stable output.
                AnyMetadataTemplateContext(message.options.getExtension(PragmaOptions.typeRegistryId), nativeType)
            }
        }.sortedBy { it.nativeType }

        val deps = filesWithTypeRegistryEntries.mapNotNull { dependencies[it.name] }

        val templateContext = mapOf("backendTypes" to backendTypes,
                "dependencies" to deps)

        return listOf(PluginProtos.CodeGeneratorResponse.File.newBuilder().setName("$target/PragmaAnyMetadataGenerated.inl")
                .setContent(compileTemplate("unreal4/AnyMetadataGenerated.mustache", templateContext)).build())
    }

    /**
     * Renders RTTI for every message and oneof collected by generate; dependencies are output file
     * names wrapped as dependency contexts for includes.
     */
    private fun generateRtti(target: String, dependencies: List<String>, messageTemplateContexts: List<MessageTemplateContext>, oneofTemplateContexts: List<OneOfTemplateContext>): PluginProtos.CodeGeneratorResponse.File {
        val templateContext = mapOf("dependencies" to dependencies.map { GeneratedDependencyInfoTemplateContext(it) }, "messages" to messageTemplateContexts, "oneofs" to oneofTemplateContexts)
        val content = compileTemplate("unreal4/GeneratedRtti.cpp.mustache", templateContext)
        return PluginProtos.CodeGeneratorResponse.File.newBuilder().setName("$target/PragmaGeneratedRtti.cpp")
            .setContent(content).build()
    }

    private fun generatePlayerDataRtti(target: String, dependencies: List<String>, messageTemplateContexts: List<MessageTemplateContext>, oneofTemplateContexts: List<OneOfTemplateContext>): PluginProtos.CodeGeneratorResponse.File {
        // Oneofs are reduced to the first context for each distinct oneOfParentType value, whereas
        // generateRtti passes every oneof context through.
        val templateContext = mapOf("dependencies" to dependencies.map { GeneratedDependencyInfoTemplateContext(it) }, "messages" to messageTemplateContexts, "oneofs" to oneofTemplateContexts.distinctBy { it.oneOfParentType })
        val content = compileTemplate("unreal4/GeneratedPlayerDataRtti.cpp.mustache", templateContext)
        return PluginProtos.CodeGeneratorResponse.File.newBuilder().setName("$target/PragmaPlayerDataGeneratedRtti.cpp")
                .setContent(content).build()
    }

    /**
     * Produces a header and a source file sharing the raw service name, e.g. target "Out" with
     * "GameMatchPlayerServiceRaw" gives "Out/GameMatchPlayerServiceRaw.h" and ".cpp".
     */
    override fun createRawServiceFiles(packageRoot: String, serviceName: String, sessionName: String, target: String, context: RawServiceContext): List<PluginProtos.CodeGeneratorResponse.File> {
        val fileName = "${packageRoot}${serviceName}${sessionName}ServiceRaw"
        val headerFile = generatedFile("$target/$fileName.h", compileTemplate("unreal4/RawService.h.mustache", context))
        val sourceFile = generatedFile("$target/$fileName.cpp", compileTemplate("unreal4/RawService.cpp.mustache", context))
        return listOf(headerFile, sourceFile)
    }

    /**
     * Examples: Message, namespace "Game", name "Foo" gives "FPragma_Game_Foo"; Enum, empty
     * namespace, "Bar" gives "EPragma_Bar" with no separator; Message, empty namespace, "Fixed128"
     * builds "FPragma_Fixed128" and returns "FString".
     */
    override protected fun generatedTypeInternal(protoType: SdkGenerator.ProtobufType, namespace: String, typeName: String): String {
        val prefix = when (protoType) {
            SdkGenerator.ProtobufType.Enum -> "E"
            SdkGenerator.ProtobufType.Message -> "F"
        }
        val namespaceSeparator = if (namespace == "") "" else "_"
        val unrealTypeName = "${prefix}Pragma_${namespace}${namespaceSeparator}${typeName}"
        return if(unrealTypeName == "FPragma_Fixed128") "FString" else unrealTypeName
    }

    /**
     * Builds a map type from the key and value field types, e.g. a string key marked exportAsKey
     * and an int32 value give "TMap<FName, int32>".
     */
    override fun generatedType(valueType: FieldDescriptorProto?, keyType: FieldDescriptorProto?): String {
        val keyNativeType = keyType?.let { generatedType(it) }
        val valueNativeType = valueType?.let { generatedType(it) }
        return "TMap<$keyNativeType, $valueNativeType>"
    }

    /**
     * Proto wire encodings collapse to the C++ width and signedness, e.g. sfixed32 and sint32 both
     * become int32; strings and bytes both become FString.
     */
    override fun generatedType(field: FieldDescriptorProto): String {
        val unreal4Type = when (field.type) {
            null -> throw IllegalStateException("Proto type is null: '${field.name}', field number: ${field.number}. This shouldn't happen.")
            Type.TYPE_DOUBLE -> "double"
            Type.TYPE_FLOAT -> "float"
            Type.TYPE_INT64 -> "int64"
            Type.TYPE_UINT64 -> "uint64"
            Type.TYPE_INT32 -> "int32"
            Type.TYPE_FIXED64 -> "uint64"
            Type.TYPE_FIXED32 -> "uint32"
            Type.TYPE_BOOL -> "bool"
            Type.TYPE_STRING -> "FString"
            Type.TYPE_UINT32 -> "uint32"
            Type.TYPE_SFIXED32 -> "int32"
            Type.TYPE_SFIXED64 -> "int64"
            Type.TYPE_SINT32 -> "int32"
            Type.TYPE_SINT64 -> "int64"
            Type.TYPE_ENUM, Type.TYPE_MESSAGE -> buildMessageType(field)
            Type.TYPE_GROUP -> throw IllegalStateException("Proto 'groups' are deprecated and unsupported. https://developers.google.com/protocol-buffers/docs/proto#groups")
            Type.TYPE_BYTES -> "FString"
        }

        // Always use FName type if we are creating this from a key in a dictionary
        val isKey = field.options.getExtension(PragmaOptions.exportAsKey)
        // The replacement also works on composite types, so a key field of any type containing
        // FString gets FName in its place.
        val finalUnreal4Type = if (isKey) {
            unreal4Type.replace("FString", "FName")
        } else {
            unreal4Type
        }

        // If this is a repeated field, aka array, and we haven't already created a dictionary type, then we should wrap
        // our array type in TArray
        if(field.label == FieldDescriptorProto.Label.LABEL_REPEATED && !"TMap<.+>".toRegex().containsMatchIn(finalUnreal4Type)) {
            return "TArray<$finalUnreal4Type>"
        }

        return finalUnreal4Type
    }

    /**
     * Returns a C++ brace initializer or "" for none; repeated fields never get one, and
     * exportAsKey fields always get {NAME_None} whatever their proto type.
     */
    override fun generatedTypeDefaultValue(field: FieldDescriptorProto): String {
        if (field.label == FieldDescriptorProto.Label.LABEL_REPEATED) {
            return ""
        }

        // Always use FName type if we are creating this from a key in a dictionary
        val isKey = field.options.getExtension(PragmaOptions.exportAsKey)
        if (isKey) {
            return "{NAME_None}"
        }

        return when (field.type) {
            null -> throw IllegalStateException("Unsupported proto type: ${field.typeName} on field ${field.name}")
            Type.TYPE_DOUBLE -> "{0.0}"
            Type.TYPE_FLOAT -> "{0.0f}"
            Type.TYPE_INT64, Type.TYPE_UINT64, Type.TYPE_INT32, Type.TYPE_FIXED64, Type.TYPE_FIXED32, Type.TYPE_UINT32, Type.TYPE_SFIXED32, Type.TYPE_SFIXED64, Type.TYPE_SINT32, Type.TYPE_SINT64 -> "{0}"
            Type.TYPE_BOOL -> "{false}"
            // Strings, bytes and messages rely on their type's default construction, so they get
            // no initializer.
            Type.TYPE_STRING, Type.TYPE_MESSAGE, Type.TYPE_BYTES -> ""
            // Enums start at value zero, e.g. "{static_cast<EPragma_Game_Color>(0)}" for an enum
            // field of that native type.
            Type.TYPE_ENUM -> "{static_cast<${generatedType(field)}>(0)}"
            Type.TYPE_GROUP -> throw IllegalStateException("Proto 'groups' are deprecated and unsupported. https://developers.google.com/protocol-buffers/docs/proto#groups")
        }
    }

    companion object {
        /**
         * Wraps a name and rendered content into a plugin response file; used for DTO, service
         * registration and raw service outputs.
         */
        fun generatedFile(name: String, content: String): PluginProtos.CodeGeneratorResponse.File {
            return PluginProtos.CodeGeneratorResponse.File.newBuilder()
                    .setName(name)
                    .setContent(content)
                    .build()
        }
    }
}

/**
 * Fields whose fully qualified typeName appears here get no member at all in generated structs.
 */
val ignoredTypeNames = listOf(".google.protobuf.Struct")
/**
 * Checked both against message names and against a field's native type to suppress Blueprint
 * specifiers.
 */
val notExposedToBlueprintTypes = listOf("Fixed128", "int64", "uint64", "uint32", "double")

/**
 * E.g. target "Out" and filename "Dto" give "Out/Dto.h".
 */
fun unrealOutputHeaderFilepath(
    target: String,
    filename: String
) = "$target/$filename.h"

/**
 * E.g. target "Out" and filename "Dto" give "Out/Dto.cpp".
 */
fun unrealOutputCppFilepath(
    target: String,
    filename: String
) = "$target/$filename.cpp"
