/*
 * Runs the java-post plugin's main through runPlugin and inspects the insertion-point edits it
 * returns to protoc. The first test shows that only messages named with a version and an rpc
 * suffix gain a marker interface, at both interface_extends and message_implements. It also shows
 * that a package passed as an argument is skipped, as is a file with java_multiple_files. The
 * second test pins how the Java file path and the message's full name are derived from the proto's
 * name, package and Java options.
 */
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileOptions
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JavaPostMainTest {
    /**
     * Sets java_multiple_files explicitly, false unless asked, so each case states which output
     * layout applies.
     */
    private fun file(name: String, pkg: String, vararg messages: String, multipleFiles: Boolean = false) =
        FileDescriptorProto.newBuilder().setName(name).setPackage(pkg).apply {
            messages.forEach { addMessageTypeBuilder().setName(it) }
            optionsBuilder.javaMultipleFiles = multipleFiles
        }.build()

    @Test
    fun `versioned rpc messages get their interface at both insertion points`() {
        // Plain and BuyRequest lack the V-and-number part, so they must gain no interface.
        val files = listOf(
            file("shop/shop.proto", "shop", "BuyV1Request", "BuyV1Response", "StockV2Notification", "CartV1Data", "Plain", "BuyRequest"),
            file("shop/secret.proto", "shop.secret", "HideV1Request"),
            file("shop/multi.proto", "shop.multi", "MultiV1Request", multipleFiles = true)
        )
        val request = CodeGeneratorRequest.newBuilder()
            .addAllProtoFile(files).addAllFileToGenerate(files.map { it.name }).build()

        val response = runPlugin(JavaPostMain::main, request, "shop.secret")

        assertEquals(false, response.hasError())
        val inserted = response.fileList.map { Triple(it.name, it.insertionPoint, it.content) }
        val expected = listOf(
            "BuyV1Request" to "Request", "BuyV1Response" to "Response",
            "StockV2Notification" to "Notification", "CartV1Data" to "Data"
        ).flatMap { (message, type) ->
            listOf("interface_extends", "message_implements").map {
                // Content is the fully qualified interface followed by a comma; both insertion
                // points of one message come together, in message order.
                Triple("shop/Shop.java", "$it:shop.$message", "pragma.rpc.$type,")
            }
        }
        assertEquals(expected, inserted)
    }

    @Test
    fun `insertions name the java file and the message as protoc does`() {
        fun named(name: String, pkg: String, options: FileOptions.Builder.() -> Unit = {}) =
            file(name, pkg, "BuyV1Request").toBuilder().apply { optionsBuilder.options() }.build()
        // Cases: underscores and digit-letter boundaries turn into camel case (v2beta gives
        // V2Beta), java_package replaces the directory, and java_outer_classname replaces the file
        // name. A name equal to a message gets OuterClass, and an empty package leaves the message
        // name unqualified.
        val expected = mapOf(
            named("shop/shop_protos_v2beta.proto", "shop") to "shop/ShopProtosV2Beta.java interface_extends:shop.BuyV1Request",
            named("shop/shop.proto", "shop") { javaPackage = "com.example.shop" } to "com/example/shop/Shop.java interface_extends:shop.BuyV1Request",
            named("shop/shop.proto", "shop") { javaOuterClassname = "Store" } to "shop/Store.java interface_extends:shop.BuyV1Request",
            named("shop/buy_v1_request.proto", "shop") to "shop/BuyV1RequestOuterClass.java interface_extends:shop.BuyV1Request",
            named("loose.proto", "") to "Loose.java interface_extends:BuyV1Request"
        )
        for ((proto, insertion) in expected) {
            val request = CodeGeneratorRequest.newBuilder().addProtoFile(proto).addFileToGenerate(proto.name).build()
            // Only the first insertion is checked, which is enough to fix the file name and the
            // message's full name.
            val first = runPlugin(JavaPostMain::main, request).fileList.first()
            assertEquals(insertion, "${first.name} ${first.insertionPoint}")
        }
    }
}
