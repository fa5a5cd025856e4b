import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/**
 * Runs a plugin's main as protoc does: the request on standard input, the response read from
 * standard output. A run fails (throws) exactly when its response holds an error, which it
 * returns.
 */
fun runPlugin(main: (Array<String>) -> Unit, request: CodeGeneratorRequest, vararg args: String): CodeGeneratorResponse {
    val stdin = System.`in`
    val stdout = System.out
    val out = ByteArrayOutputStream()
    var failed = false
    System.setIn(ByteArrayInputStream(request.toByteArray()))
    System.setOut(PrintStream(out))
    try {
        main(arrayOf(*args))
    } catch (ex: IllegalStateException) {
        failed = true
    } finally {
        System.setIn(stdin)
        System.setOut(stdout)
    }
    val response = CodeGeneratorResponse.parseFrom(out.toByteArray())
    check(failed == response.hasError()) { "failed: $failed, response error: ${response.error}" }
    return response
}

/**
 * A request for [toGenerate], holding every file they import, imports first, as protoc sends it.
 */
fun requestFor(vararg toGenerate: FileDescriptor): CodeGeneratorRequest {
    val files = LinkedHashMap<String, FileDescriptorProto>()
    fun add(file: FileDescriptor) {
        file.dependencies.forEach { add(it) }
        files.putIfAbsent(file.name, file.toProto())
    }
    toGenerate.forEach { add(it) }
    return CodeGeneratorRequest.newBuilder()
        .addAllProtoFile(files.values)
        .addAllFileToGenerate(toGenerate.map { it.name })
        .build()
}

fun CodeGeneratorResponse.content(name: String): String =
    fileList.single { it.name == name }.content
