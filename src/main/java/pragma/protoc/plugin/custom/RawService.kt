/*
 * Pairs a class name with the generated response files that belong to it.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse

data class RawService(
    val className: String,
    val files: List<CodeGeneratorResponse.File>
)
