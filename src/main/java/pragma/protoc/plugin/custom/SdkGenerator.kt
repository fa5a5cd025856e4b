/*
 * Turns a protoc CodeGeneratorRequest into SDK source files, leaving the per-language output to
 * subclasses through createRawServiceFiles and generatedServiceRegistration. rawServices walks
 * each file descriptor and keeps only SDK API messages. It splits them into player and partner
 * groups. Each group that is non-empty and not excluded becomes a RawServiceContext, which is
 * passed to the subclass. The class names of those groups are gathered across all files and handed
 * to the registration step, which runs once at the end. The top-level functions derive package,
 * namespace, file and JVM class names from descriptor fields.
 */
package pragma.protoc.plugin.custom

import com.github.mustachejava.DefaultMustacheFactory
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import java.io.StringWriter
import java.util.Locale
import pragma.PragmaOptions
import pragma.PragmaOptions.PragmaSessionType

/**
 * The constructor args are read only once, to fill noCodegenServices; any other arguments are
 * ignored here.
 */
abstract class SdkGenerator(args: Array<String>) : ProtocPlugin() {

  protected data class BackendTypeTemplateContext(val backendName: String, val nativeType: String)
  protected data class AnyMetadataTemplateContext(val id: Int, val nativeType: String)

  /**
   * Mustache reads these template-context properties by name through reflection when an instance
   * is passed to compileTemplate as the context.
   */
  data class MessageFieldTemplateContext(
      val nativeFieldType: String,
      val name: String,
      val defaultValue: String,
      val annotations: String,
      val isMap: Boolean
  )

  /**
   * [nativeType] is the type of the message.
   * For example, "HelloRequest".
   */
  open class MessageTemplateContext(
      val nativeType: String,
      val fields: List<MessageFieldTemplateContext>,
      val oneOfTypes: List<String>
  )

  data class OneOfFieldTemplateContext(
      val fieldType: String,
      val fieldName: String,
      val fieldNameLower: String,
      val fieldJsonType: String,
      val isStructOrEnum: Boolean,
      val isPrimitive: Boolean
  )

  /**
   * [oneOfType] is the type of the oneOf.
   * For example, "HelloResponseData".
   */
  open class OneOfTemplateContext(
      val oneOfType: String,
      val oneOfEnum: String,
      val fields: List<OneOfFieldTemplateContext>,
      val oneOfParentType: String,
      val oneOfParentFieldName: String,
      val isOptional: Boolean
  )

  data class EnumValueTemplateContext(val name: String, val value: Int)

  /**
   * [nativeType] is the type of the enum.
   * For example, "HelloEnumResult".
   */
  open class EnumTemplateContext(
      val nativeType: String,
      val enumValues: List<EnumValueTemplateContext>
  )

  protected enum class ProtobufType {
    Enum,
    Message
  }

  /**
   * A new DefaultMustacheFactory is made on every call, so compiled templates are not cached
   * between calls; the factory's default resolver looks templateFilepath up on the classpath.
   */
  fun compileTemplate(templateFilepath: String, context: Any): String {
    val mustache = DefaultMustacheFactory().compile(templateFilepath)
    val writer = StringWriter()

    mustache.execute(writer, context)
    return writer.toString()
  }

  private val noCodegenServices =
      args
          .filter { it.startsWith(noCodegenServicesArgPrefix) }
          .map {
            it
                .replace(noCodegenServicesArgPrefix, "")
                .lowercase()
                .split(",")
          }
          .flatten()

  private fun isNoCodegenService(pkgRoot: String, customNamespace: String): Boolean {
    val qualifiedService = "$pkgRoot$customNamespace".lowercase()
    return noCodegenServices.contains(qualifiedService)
  }

  /**
   * The default ignores packageRoot; for example "Inventory" with "Partner" gives
   * "InventoryPartnerServiceRaw", and the player group, whose sessionName is "", gives
   * "InventoryServiceRaw".
   */
  open fun rawServiceClassName(packageRoot: String, serviceName: String, sessionName: String): String {
    return "$serviceName${sessionName}ServiceRaw"
  }

  /**
   * A literal "null" option means no namespace, and a non-empty option is used as is; otherwise
   * the name comes from the last package segment.
   */
  open fun generateCustomNamespace(file: DescriptorProtos.FileDescriptorProto): String {
    val unrealNamespace = file.options.getExtension(PragmaOptions.unrealNamespace)
    return when {
      unrealNamespace == "null" -> ""
      unrealNamespace.isNotEmpty() -> unrealNamespace
      else -> namespaceFromPackage(file)
    }
  }

  /**
   * Any backend type other than SOCIAL, including the proto default, maps to "Game".
   */
  open fun getFileBackendType(file: DescriptorProtos.FileDescriptorProto): String {
    val overrideName = file.options.getExtension(PragmaOptions.backendType)
    return if (overrideName == PragmaOptions.PragmaBackendType.SOCIAL) {
      "Social"
    } else {
      "Game"
    }
  }

  private fun packageRoot(pkg: String): String {
    val firstPackageToken = pkg.substringBefore('.')
    return if (firstPackageToken.isNotEmpty()) {
      firstPackageToken[0].uppercase() + firstPackageToken.substring(1)
    } else {
      firstPackageToken
    }
  }

  fun generatedFile(
      name: String,
      content: String
  ) = CodeGeneratorResponse.File.newBuilder()
      .setName(name)
      .setContent(content)
      .build()

  /**
   * Returns a list of files, where each file contains the services for a particular
   * proto file, in the specific target language, followed by the service registration files.
   */
  protected fun rawServices(
      target: String,
      fileDescriptors: List<FileDescriptorProto>
  ): List<CodeGeneratorResponse.File> {
    // The class names are collected across every file so that registration can be generated once,
    // after all per-file output.
    val playerServices = mutableListOf<String>()
    val partnerServices = mutableListOf<String>()
    val files =
        fileDescriptors
            .map { file ->
              val rpcTypes = file.messageTypeList.filter {
                isSdkApiType(it)
              }

              val outFiles = mutableListOf<CodeGeneratorResponse.File>()
              // A message whose session type is neither PLAYER nor PARTNER passes neither filter
              // and produces no output.
              rawService("", target, file, rpcTypes.filter(::isPlayerRpc))?.let {
                playerServices += it.className
                outFiles += it.files
              }

              rawService("Partner", target, file, rpcTypes.filter(::isPartnerRpc))?.let {
                partnerServices += it.className
                outFiles += it.files
              }
              outFiles
            }
            .flatten()
            .toMutableList()

    // The registration files are appended after all service files and are generated even when both
    // lists are empty.
    files += generatedServiceRegistration(target, playerServices, partnerServices)

    return files
  }

  private fun rawService(
      sessionName: String,
      target: String,
      file: FileDescriptorProto,
      types: List<DescriptorProto>
  ): RawService? {
    // Returning null leaves both the file list and the registration lists untouched for this
    // group.
    if (types.isEmpty()) {
      return null
    }

    val packageRoot = packageRoot(file.`package`)
    val customNamespace = generateCustomNamespace(file)
    // An excluded service produces neither files nor a registration entry.
    if (isNoCodegenService(packageRoot, customNamespace)) {
      return null
    }

    val className = rawServiceClassName(packageRoot, customNamespace, sessionName)
    val filename = outputFilename(file)
    val csharpNamespace =
      if (file.options.hasCsharpNamespace()) {
          file.options.csharpNamespace
        } else {
          "Pragma.Playerdata"
        }
    // Partner services are tagged "Server"; every other session name, including the player group's
    // "", is tagged "Player".
    val sessionToken = if (sessionName == "Partner") "Server" else "Player"
    val fileBackendType = getFileBackendType(file)
    val isNotSocialBackend = !isSocialBackend(file)
    val isSocialBackend = isSocialBackend(file)

    // RPC names come from the suffixes, so "GetItemsRequest" gives "GetItems"; responses and other
    // messages are not listed here.
    val notificationDtos = types.filter { it.name.endsWith("Notification") }
                               .map { RpcContext(it.name.removeSuffix("Notification")) }
    val requestDtos = types.filter { it.name.endsWith("Request") }
                               .map { RpcContext(it.name.removeSuffix("Request")) }


    val context = RawServiceContext(className, filename, csharpNamespace, packageRoot, customNamespace, sessionName, sessionToken,
                                    fileBackendType, isNotSocialBackend, isSocialBackend, notificationDtos, requestDtos)
    val files = createRawServiceFiles(packageRoot,
                                      customNamespace,
                                      sessionName,
                                      target,
                                      context)
    return RawService(className, files)
  }

  private fun isSocialBackend(file: FileDescriptorProto) =
    file.options.getExtension(PragmaOptions.backendType) == PragmaOptions.PragmaBackendType.SOCIAL

  /**
   * Force-included and type-registry messages skip the visibility check. Any other message must be
   * SHOW and typed REQUEST, RESPONSE or NOTIFICATION.
   */
  fun isSdkApiType(message: DescriptorProto): Boolean {
    if (message.options.getExtension(PragmaOptions.forceIncludeType)) {
      return true
    }

    if (message.options.hasExtension(PragmaOptions.typeRegistryId)) {
      return true
    }

    if (!hasExternalVisibility(message)) {
      return false
    }

    return when (message.options.getExtension(PragmaOptions.pragmaMessageType)) {
      PragmaOptions.PragmaMessageType.REQUEST,
      PragmaOptions.PragmaMessageType.RESPONSE,
      PragmaOptions.PragmaMessageType.NOTIFICATION -> {
        true
      }
      PragmaOptions.PragmaMessageType.INTERNAL,
      PragmaOptions.PragmaMessageType.UNRECOGNIZED -> false
      // error throws an IllegalStateException if this branch is ever reached.
      null -> error("SdkGenerator.isSdkApiType -- null PragmaOptions type. This shouldn't happen because proto should default the field.")
    }
  }

  private fun isPlayerRpc(message: DescriptorProto): Boolean {
    return isSessionType(PragmaOptions.PragmaSessionType.PLAYER, message)
  }

  private fun isPartnerRpc(message: DescriptorProto): Boolean {
    return isSessionType(PragmaOptions.PragmaSessionType.PARTNER, message)
  }

  private fun isSessionType(sessionType: PragmaSessionType, message: DescriptorProto) =
    message.options.getExtension(PragmaOptions.pragmaSessionType) == sessionType

  /**
   * forceIncludeType overrides whatever the externalVisibility option says.
   */
  protected fun hasExternalVisibility(message: DescriptorProto): Boolean {

    if (message.options.getExtension(PragmaOptions.forceIncludeType)) {
      return true
    }

    return message.options.getExtension(
        PragmaOptions.externalVisibility) == PragmaOptions.ExternalVisibility.SHOW
  }

  /**
   * Generates all of the language-specific files for the given services that tell pragma which classes
   * can handle which RPC methods.
   */
  abstract fun generatedServiceRegistration(
      target: String,
      playerServices: List<String>,
      partnerServices: List<String>
  ): List<CodeGeneratorResponse.File>

  abstract fun createRawServiceFiles(
      packageRoot: String,
      serviceName: String,
      sessionName: String,
      target: String,
      context: RawServiceContext
  ): List<CodeGeneratorResponse.File>

  /**
   * Maps each proto file name to the name of the file generated for it.
   */
  protected fun generateDependencyInfo(request: CodeGeneratorRequest): Map<String, GeneratedDependencyInfoTemplateContext> {
    val files = request.protoFileList
    // The map is keyed by the proto file path exactly as protoc lists it in the request.
    return files.associateBy({ it.name }, {
      GeneratedDependencyInfoTemplateContext(outputFilename(it))
    })
  }

  fun isTypeRegistryType(message: DescriptorProto): Boolean {
    return message.options.hasExtension(PragmaOptions.typeRegistryId)
  }

  protected fun filterTypeRegistryFiles(request: CodeGeneratorRequest): List<FileDescriptorProto> {
    return request.protoFileList.filter { file ->
      file.messageTypeList.any { isTypeRegistryType(it) }
    }
  }

  /**
   * isSdkApiType accepts every type-registry message, so each file that filterTypeRegistryFiles
   * returns is also returned here.
   */
  protected fun filterSdkApiFiles(request: CodeGeneratorRequest): List<FileDescriptorProto> {
    return request.protoFileList.filter { file ->
      file.messageTypeList.any { isSdkApiType(it) }
    }
  }

  open fun outputFilename(fileDescriptorProto: FileDescriptorProto): String {
    val isCodeGen = fileDescriptorProto.options.getExtension(PragmaOptions.codegenGenerated)

    // For a codegen file, each dot-separated part of the base name except the extension is
    // capitalized and joined with "_"; for example "dir/a.b.proto" gives "CodeGen_A_B".
    return if (isCodeGen) {
      fileDescriptorProto
          .name
          .substringAfterLast("/")
          .split(".")
          .dropLast(1)
          .joinToString(separator = "_", prefix = "CodeGen_",
                        transform = { str -> str.replaceFirstChar { it.uppercase() } })
    } else {
      val fileName = backendNamespaceLegacyThisFunctionIsNotCorrect(fileDescriptorProto.name)
          .replace("ServicePB", "Service")
          .replace("Pragma", "")
      "Pragma${fileName}Dto"
    }
  }
}

const val noCodegenServicesArgPrefix = "--noCodegenServices="
const val playerDataProtoFilesArgPrefix = "--playerDataProtoFiles="

fun namespaceFromPackage(file: DescriptorProtos.FileDescriptorProto): String {
	val lastPart = file.`package`.substring(file.`package`.lastIndexOf(".") + 1).lowercase(Locale.ROOT)
	return when (lastPart) {
		"pragma" -> ""
		else -> lastPart.replaceFirstChar { it.uppercase(Locale.ROOT) }
	}
}

/**
 * Capitalizes the file's base name and drops ".proto", so "dir/foo.proto" gives "Foo".
 */
fun backendNamespaceLegacyThisFunctionIsNotCorrect(filename: String): String {
	return filename.substringAfterLast("/")
		.replaceFirstChar { it.uppercase(Locale.ROOT) }
		.removeSuffix(".proto")
}

/**
 * Builds a protobuf-java style binary class name. It uses java_package, or the proto package when
 * java_package is not set. When java_multiple_files is off, it nests the type under the outer
 * class. For example, "dir/hello_world.proto" with package "game.hello" and name "HelloRequest"
 * gives "game.hello.HelloWorld$HelloRequest".
 */
fun protoFullyQualifiedName(file: DescriptorProtos.FileDescriptorProto, name: String): String {
	val packageName = if (file.options.hasJavaPackage()) file.options.javaPackage else file.`package`
	val packageJoiner = if (packageName.isNotEmpty()) "." else ""
	val outerClassName = if (file.options.javaMultipleFiles) {
		""
	} else {
		if (file.options.hasJavaOuterClassname()) {
			file.options.javaOuterClassname
		} else {
			// Derive the outer class name from the file name, avoiding clashes with top-level types
			val outerClassName = file.name.substringAfterLast('/').removeSuffix(".proto")
				.split('_').map { word -> word.replaceFirstChar { it.uppercase(Locale.ROOT) } }
				.joinToString("") { it }
			// Only top-level message and enum names are checked; a match, such as a message named
			// "HelloWorld", switches the outer class to "HelloWorldOuterClass".
			if (file.messageTypeList.map(DescriptorProtos.DescriptorProto::getName).plus(file.enumTypeList.map(DescriptorProtos.EnumDescriptorProto::getName)).any {
					it == outerClassName
				}) {
				"${outerClassName}OuterClass"
			} else {
				outerClassName
			}
		}
	}
	// "$" joins the outer and nested class as in JVM binary names; with java_multiple_files there
	// is no outer class, so there is no "$".
	val outerClassJoiner = if (outerClassName.isNotEmpty()) "$" else ""
	return "$packageName$packageJoiner$outerClassName$outerClassJoiner$name"
}

/**
 * Keeps the text after the last dot and turns "$" into "."; for example
 * "game.hello.HelloWorld$HelloRequest" gives "HelloWorld.HelloRequest".
 */
fun backendTypeName(file: DescriptorProtos.FileDescriptorProto, name: String): String {
	return protoFullyQualifiedName(file, name)
		.substringAfterLast(".")
		.replace("$", ".")
}

/**
 * Always returns a name with exactly one leading dot, in the form used by descriptor type names;
 * for example "game.hello" and "Foo" give ".game.hello.Foo".
 */
fun fullyQualifiedTypeName(packagePath: String, messageName: String): String {
	return if (packagePath.startsWith('.')) {
		"$packagePath.$messageName"
	} else {
		".$packagePath.$messageName"
	}
}

/**
 * Each "_" and the character after it become that character in upper case; for example
 * "hello_world_id" gives "HelloWorldId".
 */
fun snakeToPascal(s: String): String {
	return s.replace(Regex("_.")) { it.value.replace("_", "").uppercase(Locale.ROOT) }
		.replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * In protobuf, each proto3 optional field sits in its own synthetic oneof. The result lists those
 * oneof indexes in field order.
 */
fun optionalOneOfIndexes(message: DescriptorProtos.DescriptorProto): List<Int> {
	return message.fieldList
		.filter { it.proto3Optional }
		.map { it.oneofIndex }
}

fun isFixed128(field: DescriptorProtos.FieldDescriptorProto): Boolean = field.typeName.contains("Fixed128", ignoreCase = true)
