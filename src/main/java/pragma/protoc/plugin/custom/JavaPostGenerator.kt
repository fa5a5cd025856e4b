/*
 * Adds rpc marker interfaces to protoc's generated Java messages by emitting insertion-point edits
 * instead of new files. For each requested proto file that passes shouldIncludeFile, generate
 * works out the path of the outer class file protoc writes. It then tests every top-level message
 * against the regex for each of Request, Response, Notification and Data, and each match adds two
 * edits to that file. All edits go into one list, which is returned in file and message order.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import kotlin.reflect.KClass
import pragma.rpc.Data
import pragma.rpc.Notification
import pragma.rpc.Request
import pragma.rpc.Response
import pragma.rpc.Rpc

/**
 * An empty ignorePackage turns off package-based exclusion; otherwise any proto package starting
 * with this prefix is skipped.
 */
class JavaPostGenerator(
    private val ignorePackage: String = ""
) : ProtocPlugin() {

    override fun generate(
        target: String,
        request: CodeGeneratorRequest
    ): Iterable<CodeGeneratorResponse.File> {
        val response = mutableListOf<CodeGeneratorResponse.File>()
        // Only files listed in fileToGenerateList are handled; the other proto files in the
        // request are there for context and get no edits.
        request.protoFileList
            .filter { protoFile -> request.fileToGenerateList.contains(protoFile.name) }
            .forEach { protoFile ->
                if (protoFile.shouldIncludeFile()) {
                    val fileNameParts = protoFile.name.split("/")
                    val protoFileName = fileNameParts[fileNameParts.size - 1]
                    // Example: "x/shop_items.proto" in package "a.b" gives "a/b/ShopItems.java", as
                    // protoc names it: java_package and java_outer_classname take precedence, and a
                    // type of the same name adds "OuterClass".
                    val outerClassName = protoFile.options.javaOuterClassname.ifEmpty {
                        // The capture takes an optional lowercase letter at the start, after a run
                        // of non-alphanumerics, or right after a digit, and uppercases it. For
                        // example "v2api" gives "V" at the start, keeps "2", and gives "A" after
                        // the digit, so the result is "V2Api".
                        val name = Regex("(?:^|[^A-Za-z0-9]+|(?<=\\d))([a-z]?)")
                            .replace(protoFileName.removeSuffix(".proto")) { it.groupValues[1].uppercase() }
                        val typeNames = protoFile.messageTypeList.map { it.name } +
                            protoFile.enumTypeList.map { it.name } + protoFile.serviceList.map { it.name }
                        // If the derived name equals a message, enum or service name, it would
                        // clash with that type's class, so "OuterClass" is appended.
                        if (name in typeNames) name + "OuterClass" else name
                    }
                    val javaPackage =
                        if (protoFile.options.hasJavaPackage()) protoFile.options.javaPackage else protoFile.`package`
                    // An empty package leaves a lone "/", which removePrefix strips, so the file
                    // sits at the output root.
                    val actualFileName =
                        (javaPackage.replace(".", "/") +
                                "/").removePrefix("/") +
                                outerClassName + ".java"

                    protoFile.messageTypeList.forEach { messageType ->
                        // A file without a package has no leading dot in its full names.
                        val qualifiedMessageName = "${protoFile.`package`}.${messageType.name}".removePrefix(".")
                        listOf(
                            Request::class,
                            Response::class,
                            Notification::class,
                            Data::class
                        ).forEach { rpcClassType ->
                            if (messageType.matchesType(rpcClassType)) {
                                // The interface's name goes in ahead of the existing supertype at
                                // this point, so the trailing comma separates it from what
                                // follows.
                                response.add(
                                    CodeGeneratorResponse.File.newBuilder()
                                        .setName(actualFileName)
                                        .setInsertionPoint("interface_extends:$qualifiedMessageName")
                                        .setContent("${rpcClassType.qualifiedName},")
                                        .build()
                                )
                                // The same interface is added to the message class's implements
                                // list, so both the OrBuilder interface and the class carry it.
                                response.add(
                                    CodeGeneratorResponse.File.newBuilder()
                                        .setName(actualFileName)
                                        .setInsertionPoint("message_implements:$qualifiedMessageName")
                                        .setContent("${rpcClassType.qualifiedName},")
                                        .build()
                                )
                            }
                        }
                    }
                }
            }
        return response
    }

    // Matches versioned message names ending in the rpc type's simple name, e.g. "FooV1Request".
    private fun rpcRegex(rpcClassType: KClass<out Rpc>): Regex = Regex(".*V\\d+${rpcClassType.simpleName}$")
    /**
     * With java_multiple_files each message gets its own file, so the outer-class path computed in
     * generate would not hold it.
     */
    private fun DescriptorProtos.FileDescriptorProto.shouldIncludeFile(): Boolean =
        when {
            ignorePackage != "" && this.`package`.startsWith(ignorePackage) -> false
            this.options.javaMultipleFiles -> false
            else -> true
        }

    /**
     * The regex is built anew on each call. "FooV1Request" matches Request, but "FooRequest" does
     * not, because it lacks the V and digits.
     */
    private fun DescriptorProtos.DescriptorProto.matchesType(rpcClassType: KClass<out Rpc>): Boolean =
        this.name.matches(rpcRegex(rpcClassType))
}
