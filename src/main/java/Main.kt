import com.google.protobuf.ExtensionRegistry
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import pragma.PragmaOptions
import pragma.protoc.plugin.custom.ProtocPlugin

/**
 * Run all of the provided plugins and write their combined response to standard output.
 */
internal fun runPlugins(plugins: Map<String, ProtocPlugin>) {
    val (request, response) = setupRequestAndResponse()
    // Declares proto3 optional support; protoc refuses to send proto3 optional fields to plugins
    // that don't declare it.
    response.supportedFeatures = CodeGeneratorResponse.Feature.FEATURE_PROTO3_OPTIONAL_VALUE.toLong()
    try {
        // mapOf keeps insertion order, so plugins run and add files in declaration order.
        for ((name, plugin) in plugins) {
            // At this point, the options wrapping the descriptors should hold PragmaExtensions that
            // aren't otherwise parsed when we receive the CodeGeneratorRequest.
            response.addAllFile(plugin.generate(name, request))
        }
        response.build().writeTo(System.out)
    } catch (ex: Exception) {
        // The error goes in the response so protoc reports it, then error() throws so the process
        // still fails.
        response.error = ex.stackTraceToString()
        response.build().writeTo(System.out)
        error("Failed to run custom plugin: ${response.error}")
    }
}

private fun setupRequestAndResponse(): Pair<CodeGeneratorRequest, CodeGeneratorResponse.Builder> {
    val registry = ExtensionRegistry.newInstance()
    PragmaOptions.registerAllExtensions(registry)

    return CodeGeneratorRequest.parseFrom(System.`in`, registry) to CodeGeneratorResponse.newBuilder()
}
