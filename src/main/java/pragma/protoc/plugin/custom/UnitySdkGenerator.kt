/*
 * Builds the C# files of a Unity SDK from a protoc code generator request. generate returns
 * nothing when no file holds SDK API types. Otherwise it emits a type-mapping file, the raw
 * service files produced by the inherited rawServices step, and an Any metadata file, in that
 * order. Each file's content comes from compileTemplate, which renders a mustache template with a
 * context built from message descriptors. The class also overrides the
 * generatedServiceRegistration and createRawServiceFiles hooks declared by SdkGenerator.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos
import com.google.protobuf.compiler.PluginProtos
import java.util.Locale
import pragma.PragmaOptions

class UnitySdkGenerator(args: Array<String> = emptyArray()) : SdkGenerator(args) {
    override fun generate(
        target: String,
        request: PluginProtos.CodeGeneratorRequest
    ): Iterable<PluginProtos.CodeGeneratorResponse.File> {
        val filesWithApiTypes = filterSdkApiFiles(request)
        // This early return also skips raw services and Any metadata, even when other proto files
        // declare services.
        if (filesWithApiTypes.isEmpty()) return emptyList()

        return ArrayList<PluginProtos.CodeGeneratorResponse.File>().let { responses ->
            responses.add(createGeneratedTypesFile(target, filesWithApiTypes))
            // Raw services receive only the files that declare a message or enum and are listed in
            // fileToGenerate.
            responses.addAll(rawServices(target, getFilesToGenerate(request)))
            responses.addAll(generateAnyMetadata(target, request))
            responses
        }
    }

    private fun createGeneratedTypesFile(
        target: String,
        filesWithApiTypes: List<DescriptorProtos.FileDescriptorProto>
    ) = PluginProtos.CodeGeneratorResponse.File.newBuilder()
        .setName("$target/GeneratedTypes.generated.cs")
        .setContent(compileTemplate(
            "unity/GeneratedTypes.mustache",
            generatedTypesTemplateContext(filesWithApiTypes)
        ))
        .build()

    private fun generateAnyMetadata(target: String, request: PluginProtos.CodeGeneratorRequest) : Iterable<PluginProtos.CodeGeneratorResponse.File> {
        // Builds one entry per type-registry message, pairing its typeRegistryId with its C# name.
        // The entries are sorted by id, so the output does not depend on proto file order.
        val filesWithTypeRegistryEntries = filterTypeRegistryFiles(request)
        val templateContext = mapOf(
            "backendTypes" to filesWithTypeRegistryEntries.flatMap { file ->
                file.messageTypeList.filter { isTypeRegistryType(it) }.map { message ->
                    AnyMetadataTemplateContext(message.options.getExtension(PragmaOptions.typeRegistryId), file.csharpName(message))
                }
            }.sortedBy { it.id }
        )
        // Exactly one file is returned, even when no type-registry entries exist.
        return listOf(PluginProtos.CodeGeneratorResponse.File.newBuilder()
            .setName("$target/AnyUtil.generated.cs")
            .setContent(compileTemplate(
                "unity/AnyUtilGenerated.cs.mustache",
                templateContext
            ))
            .build())
    }

    private fun getFilesToGenerate(request: PluginProtos.CodeGeneratorRequest): List<DescriptorProtos.FileDescriptorProto> {
        val protoFileList = request.protoFileList
        // Collects by name the files that declare at least one message or enum, so a file that
        // holds only services is dropped.
        val filesWithTypes = protoFileList
            .filter { it.messageTypeCount > 0 || it.enumTypeCount > 0 }
            .map { it.name }
            .toSet()
        // Keeps the request's file order, filtered to typed files that protoc asked to generate.
        return protoFileList
            .filter { filesWithTypes.contains(it.name) }
            .filter { request.fileToGenerateList.contains(it.name) }
    }

    // Without a C# namespace option, the proto package is used with each segment capitalized.
    private fun DescriptorProtos.FileDescriptorProto.csharpName(message: DescriptorProtos.DescriptorProto): String =
        ((options.csharpNamespace?.takeIf { it.isNotBlank() }?.let { listOf(it) }
            ?: `package`.split('.').map { it.takeIf { it.isNotEmpty() }?.let { it[0].toString().uppercase(Locale.ROOT) + it.substring(1) } ?: it })
                + message.name)
            .joinToString(".")

    /**
     * Maps each SDK API message's backend name to its C# name, sorted by backend name for stable
     * output.
     */
    private fun generatedTypesTemplateContext(filesWithApiTypes: List<DescriptorProtos.FileDescriptorProto>): Map<String, List<BackendTypeTemplateContext>> =
        mapOf(
            "backendTypes" to filesWithApiTypes.flatMap { file ->
                file.messageTypeList.filter { isSdkApiType(it) }.map { message ->
                    errorIfForceIncludeAndHidden(message)

                    val backendName = backendTypeName(file, message.name)
                    BackendTypeTemplateContext(backendName, file.csharpName(message))
                }
            }.sortedBy { it.backendName }
        )

    override fun generatedServiceRegistration(
        target: String,
        playerServices: List<String>,
        partnerServices: List<String>
    ): List<PluginProtos.CodeGeneratorResponse.File> {
        val context = GeneratedServicesContext(
            playerServices = playerServices,
            partnerServices = partnerServices
        )
        return listOf(
            generatedFile(
                name = "$target/GeneratedServiceRegistration.cs",
                content = compileTemplate("unity/GeneratedServiceRegistration.cs.mustache", context)
            )
        )
    }

    override fun createRawServiceFiles(
        packageRoot: String,
        serviceName: String,
        sessionName: String,
        target: String,
        context: RawServiceContext
    ): List<PluginProtos.CodeGeneratorResponse.File> {
        val fileName = "$packageRoot$serviceName${sessionName}ServiceRaw"
        val sourceFile = Unreal4SdkGenerator.generatedFile(
            name = "$target/generated-services/$fileName.cs",
            content = compileTemplate("unity/RawService.cs.mustache", context)
        )
        // The fake file is rendered from the same context as the real one, so both expose the same
        // service methods.
        val fakeSourceFile = Unreal4SdkGenerator.generatedFile(
            name = "$target/generated-fake-services/Fake$fileName.cs",
            content = compileTemplate("unity/FakeRawService.cs.mustache", context)
        )

        return listOf(sourceFile, fakeSourceFile)
    }
}
