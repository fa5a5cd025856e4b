import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MessageOptions
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pragma.PragmaOptions
import pragma.PragmaOptions.PragmaMessageType
import pragma.protoc.plugin.custom.CoreSdkGenerator

class CoreSdkGeneratorTest {
    private fun file(name: String, pkg: String, message: String, type: PragmaMessageType) =
        FileDescriptorProto.newBuilder().setName(name).setPackage(pkg).addMessageType(
            DescriptorProto.newBuilder().setName(message)
                .setOptions(MessageOptions.newBuilder().setExtension(PragmaOptions.pragmaMessageType, type))
        ).build()

    @Test
    fun `writes each api type once with its backend name, sorted by backend name`() {
        // The stock file is added before the buy file, yet the buy definitions are expected first
        // below, so the order comes from the backend name and not from the request.
        val request = CodeGeneratorRequest.newBuilder()
            .addProtoFile(file("shop/stock.proto", "shop.stock", "StockV1Notification", PragmaMessageType.NOTIFICATION))
            .addProtoFile(file("shop/buy.proto", "shop.buy", "BuyV1Request", PragmaMessageType.REQUEST))
            .addProtoFile(file("shop/internal.proto", "shop.internal", "Ledger", PragmaMessageType.INTERNAL))
            .build()

        val files = CoreSdkGenerator().generate("core", request).associate { it.name to it.content }

        assertEquals(setOf("core/generated_type_specializations.tpp", "core/rpc_type_traits.cpp"), files.keys)
        val traits = files.getValue("core/rpc_type_traits.cpp")
        // Backend names are the last package segment, capitalised, then the message name: package
        // shop.buy with BuyV1Request gives Buy.BuyV1Request.
        val definitions = traits.lines().filter { it.contains("::BackendName =") }
        assertEquals(
            listOf(
                "const std::string RpcTypeTraits<shop::buy::BuyV1Request>::BackendName = \"Buy.BuyV1Request\";",
                "const std::string RpcTypeTraits<shop::stock::StockV1Notification>::BackendName = \"Stock.StockV1Notification\";"
            ),
            definitions
        )
        val specializations = files.getValue("core/generated_type_specializations.tpp")
        assertEquals(listOf("shop::buy::BuyV1Request", "shop::stock::StockV1Notification"),
            Regex("struct RpcTypeTraits<(.+)>").findAll(specializations).map { it.groupValues[1] }.toList())
        for (content in files.values) {
            assertTrue(content.contains("#include \"shop/stock.pb.h\"") && content.contains("#include \"shop/buy.pb.h\""))
            // The INTERNAL Ledger message must leave no trace, and no & may appear anywhere, so
            // the emitted text is not HTML-escaped.
            assertTrue(!content.contains("internal") && !content.contains("&"))
        }

        val internalOnly = CodeGeneratorRequest.newBuilder()
            .addProtoFile(file("shop/internal.proto", "shop.internal", "Ledger", PragmaMessageType.INTERNAL)).build()
        // With no API type left, the generator returns an empty sequence rather than files with
        // empty bodies.
        assertEquals(emptyList<Any>(), CoreSdkGenerator().generate("core", internalOnly).toList())
    }
}
