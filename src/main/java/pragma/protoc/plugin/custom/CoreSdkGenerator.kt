package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos
import com.google.protobuf.compiler.PluginProtos

/**
 * SDK generator specifically for the SDK core implementation itself. It generates some source files which are locally
 * needed.
 */
class CoreSdkGenerator : SdkGenerator(emptyArray()) {

    override fun generatedServiceRegistration(
        target: String,
        playerServices: List<String>,
        partnerServices: List<String>
    ): List<PluginProtos.CodeGeneratorResponse.File> =
        TODO("Not yet implemented")

    override fun createRawServiceFiles(
        packageRoot: String,
        serviceName: String,
        sessionName: String,
        target: String,
        context: RawServiceContext
    ): List<PluginProtos.CodeGeneratorResponse.File> =
        TODO("Not yet implemented")

    /**
     * Backend types are sorted by backend name so the generated output does not depend on the
     * order of files or messages in the request.
     */
    override fun generate(
        target: String,
        request: PluginProtos.CodeGeneratorRequest
    ): Iterable<PluginProtos.CodeGeneratorResponse.File> {
        // filter out files which contain SDK api messages. If none are present we terminate immediately
        val filesWithApiTypes = filterSdkApiFiles(request)
        // With no API files, no output files are produced at all, rather than empty ones.
        if (filesWithApiTypes.isEmpty()) return emptyList()

        // create the templates
        val backendTypes =
            filesWithApiTypes
                .flatMap { file ->
                    file
                        .messageTypeList
                        .filter { isSdkApiType(it) }
                        .map { BackendTypeTemplateContext(backendTypeName(file, it.name), file.nativeTypeName(it.name)) }
                }
                .sortedBy { it.backendName }
        // Every occurrence of ".proto" is removed, not only the suffix, so "a/b.proto" becomes
        // "a/b".
        val dependencies = filesWithApiTypes.mapNotNull { it.name.replace(".proto", "") }

        // These keys are the names the mustache templates look up, so renaming one here requires
        // the same rename in both templates.
        val templateContext =
            mapOf(
                "backendTypes" to backendTypes,
                "dependencies" to dependencies
            )

        return listOf(
            PluginProtos.CodeGeneratorResponse.File
                .newBuilder()
                .setName("$target/generated_type_specializations.tpp")
                .setContent(compileTemplate("cpp/generated_type_specializations.tpp.mustache", templateContext))
                .build(),
            PluginProtos.CodeGeneratorResponse.File
                .newBuilder()
                .setName("$target/rpc_type_traits.cpp")
                .setContent(compileTemplate("cpp/rpc_type_traits.cpp.mustache", templateContext))
                .build()
        )
    }

    /**
     * Transforms the type with a given [name] in this file into the full qualified name of the type, as it will be in a
     * cc_library. Does not consider any other modifications of the name to satisfy the language standard in any way.
     */
    private fun DescriptorProtos.FileDescriptorProto.nativeTypeName(name: String): String {
        // split by all dots and join each part with '::'
        val nameSpace = getPackage().replace(".", "::")
        return "$nameSpace::$name"
    }
}
