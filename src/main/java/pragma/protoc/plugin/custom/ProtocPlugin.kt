/*
 * Contract for generators: given a target name and the compiler request, return the response files
 * to emit.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse

abstract class ProtocPlugin {
    abstract fun generate(target: String, request: CodeGeneratorRequest): Iterable<CodeGeneratorResponse.File>
}
