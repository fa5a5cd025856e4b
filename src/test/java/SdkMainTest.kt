/*
 * Drives SdkMain end to end on descriptors of compiled test protos, gathered with requestFor and
 * run through runPlugin, then checks the text of the generated files by name. The tests cover the
 * sdk-unreal4 DTO headers and sources, per-service raw classes, service registration, type and
 * Any-id maps and RTTI, plus the sdk-unity equivalents and fake services. They also check that a
 * type from an earlier run resolves through a JSON file passed as an argument, and that errors
 * come back in the response with no files. The checks match substrings and lines, so they fix
 * fragments of the output rather than whole files.
 */
import com.google.protobuf.compiler.PluginProtos.CodeGeneratorResponse
import errors.hidden.Hidden
import errors.nested.Nested
import game.common.Common
import game.inventory.Inventory
import game.legacy.Legacy
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pragma.protoc.plugin.custom.Unreal4SdkGenerator
import social.friends.Friends

class SdkMainTest {
    /**
     * Holds Common, Inventory, Friends and Legacy with their imports, all marked for generation;
     * tests that need fewer files narrow fileToGenerate from this.
     */
    private val allFiles = requestFor(
        Common.getDescriptor(), Inventory.getDescriptor(), Friends.getDescriptor(), Legacy.getDescriptor()
    )

    private fun assertContainsAll(content: String, vararg parts: String) =
        parts.forEach { assertTrue(content.contains(it), "missing: $it\n$content") }

    /**
     * Generated text must contain no named or numeric HTML entity, which would show up if template
     * values were escaped.
     */
    private fun assertNoHtmlEntity(response: CodeGeneratorResponse) =
        response.fileList.forEach { assertFalse(Regex("&(amp|lt|gt|quot|#\\d+);").containsMatchIn(it.content), it.name) }

    @Test
    fun `unreal dtos declare every visible type after the types it uses`() {
        // Only Common and Inventory are requested; Common still gets its own header, and the
        // Inventory header includes it.
        val response = runPlugin(SdkMain::main, requestFor(Common.getDescriptor(), Inventory.getDescriptor()))

        assertNoHtmlEntity(response)
        val header = response.content("sdk-unreal4/PragmaInventoryDto.h")
        // Names are taken only from lines that are exactly "struct Name", which leaves out forward
        // declarations ending in a semicolon.
        val structs = Regex("(?m)^struct (\\w+)$").findAll(header).map { it.groupValues[1] }.toList()
        // Each struct must follow the ones its fields use: Stack and the oneof structs come before
        // Item, and Item comes before the response holding it.
        val order = listOf("FPragma_Inv_Stack", "FPragma_Inv_Item_Source", "FPragma_Inv_Item_Count", "FPragma_Inv_Item", "FPragma_Inv_GetItemsV1Response")
        assertEquals(order, structs.filter { it in order })
        // Bag must be declared, and no struct containing Ledger may appear.
        assertTrue("FPragma_Inv_Bag" in structs && structs.none { it.contains("Ledger") }, structs.toString())
        // The .generated.h include must be the header's last include.
        assertEquals("#include \"PragmaInventoryDto.generated.h\"", header.lines().last { it.startsWith("#include") })
        // The fragments fix that an enum keeps its proto numbers (RARE = 2) and an enum field
        // defaults through static_cast of 0. Repeated and map fields become TArray and TMap, and a
        // oneof becomes its own struct with a None = 0 case, typed setters and getters. Item also
        // declares AddonToJson.
        assertContainsAll(
            header,
            "#include \"PragmaCommonDto.h\"",
            "struct FPragma_Inv_Item;",
            "UENUM(BlueprintType, Category=Pragma)\nenum class EPragma_Inv_ItemRarity : uint8\n{\n\tCOMMON = 0,\n\tRARE = 2,\n};",
            "EPragma_Inv_ItemRarity Rarity{static_cast<EPragma_Inv_ItemRarity>(0)};",
            "\tTArray<int64> Tags;",
            "\tTMap<FString, FPragma_Inv_Stack> Stacks;",
            "UPROPERTY(Transient)\n\tFPragma_Inv_Item_Source Source;",
            "UPROPERTY()\n\tuint32 Amount{0};",
            "enum class EPragma_Inv_Item_SourceType : uint8\n{\n\tNone = 0,\n\tShopName,\n\tGift,\n\tDrop,\n};",
            "void SetDrop(EPragma_Inv_ItemRarity Value);",
            "const FPragma_Inv_Stack& GetGift() const;",
            "void Set(int32 InValue);",
            "static bool AddonToJson(const void* Struct, const TSharedPtr<FJsonObject>& JsonObj);"
        )
        assertContainsAll(response.content("sdk-unreal4/PragmaCommonDto.h"), "FName Currency{NAME_None};", "int64 Amount{0};")
        // In the source, map fields compare order-independently, and oneof structs are written and
        // read through their parent. Optional fields are written from Optional.Value under their
        // JSON field names.
        assertContainsAll(
            response.content("sdk-unreal4/PragmaInventoryDto.cpp"),
            "#include \"PragmaInventoryDto.h\"",
            "&& Stacks.OrderIndependentCompareEqual(Other.Stacks)",
            "&& Source == Other.Source",
            "bSuccess &= FPragma_Inv_Item_Source::WriteToParentJson(Struct, JsonObj);",
            "bSuccess &= FPragma_Inv_Item_Count::ReadFromParentJson(JsonObj, Struct);",
            "static_cast<const FPragma_Inv_Item*>(Parent)->Source;",
            "JsonObj->SetField(TEXT(\"shopName\"), FPragmaJson::StringToJsonValue(OneOf.ShopName));",
            "FPragmaJson::JsonValueToEnum<EPragma_Inv_ItemRarity>(JsonValue, Value)",
            "JsonObj->SetField(TEXT(\"count\"), FPragmaJson::Int32ToJsonValue(Optional.Value));",
            "JsonObj->SetField(TEXT(\"serial\"), FPragmaJson::UInt64ToJsonValue(Optional.Value));"
        )
    }

    @Test
    fun `unreal services, registration, type map, any metadata and player data rtti`() {
        // Common is named as a player-data proto, and GameLegacy is excluded from service
        // generation.
        val response = runPlugin(
            SdkMain::main, allFiles, "--playerDataProtoFiles=sdk/game/common.proto", "--noCodegenServices=GameLegacy"
        )

        assertNoHtmlEntity(response)
        val names = response.fileList.map { it.name }
        // GameLegacy gets no raw service header, while the partner service gets its own files.
        assertTrue("sdk-unreal4/GameInvPartnerServiceRaw.cpp" in names && "sdk-unreal4/GameLegacyServiceRaw.h" !in names, names.toString())
        assertContainsAll(
            response.content("sdk-unreal4/GameInvServiceRaw.h"),
            "#include \"PragmaInventoryDto.h\"",
            "class UGameInvServiceRaw : public UObject",
            "EPragmaSessionType::Player;",
            "EPragmaBackendType::GAME;",
            "DECLARE_DELEGATE_TwoParams(FGetItemsV1Delegate, bool, const FPragma_Inv_GetItemsV1Response&);",
            "void GetItemsV1(const FPragma_Inv_GetItemsV1Request& Request, FGetItemsV1Delegate Delegate);",
            "FItemsChangedV1NotificationEvent OnItemsChangedV1Notification;"
        )
        // Partner services use the Server session type rather than Player, and the friends service
        // is marked as a social backend.
        assertContainsAll(response.content("sdk-unreal4/GameInvPartnerServiceRaw.h"), "EPragmaSessionType::Server;", "void GrantV1(")
        assertContainsAll(response.content("sdk-unreal4/SocialFriendsServiceRaw.h"), "EPragmaBackendType::SOCIAL;", "bIsSocialBackend = true;")
        assertContainsAll(
            response.content("sdk-unreal4/GameInvServiceRaw.cpp"),
            "Session->SendMessage<FPragma_Inv_GetItemsV1Request, FPragma_Inv_GetItemsV1Response>(BackendType, Request,",
            "OnItemsChangedV1Notification.Broadcast(Notification);"
        )
        // The player session's services are registered before the partner session's, and
        // GameLegacy is absent.
        assertEquals(
            listOf("PlayerSession.RegisterService<UGameInvServiceRaw>();", "PlayerSession.RegisterService<USocialFriendsServiceRaw>();",
                "PartnerSession.RegisterService<UGameInvPartnerServiceRaw>();"),
            response.content("sdk-unreal4/PragmaGeneratedServiceRegistration.cpp").lines().map { it.trim() }.filter { it.contains("RegisterService<") }
        )
        val types = response.content("sdk-unreal4/PragmaGeneratedTypes.h")
        // The specialization count is fixed here; Legacy's DTO header is still included although
        // its service is skipped, and Bag is keyed by the backend name Inventory.Bundle.
        assertEquals(11, Regex("struct TPragmaBackendType<").findAll(types).count())
        assertContainsAll(types, "#include \"PragmaLegacyDto.h\"", "struct TPragmaBackendType<FPragma_Inv_Bag>\n{\n\tstatic const TCHAR* Name() { return TEXT(\"Inventory.Bundle\"); }")
        // The Any id given to Bag appears both in its type-to-id specialization and in the switch
        // case that maps the id back to its struct.
        assertContainsAll(
            response.content("sdk-unreal4/PragmaAnyMetadataGenerated.inl"),
            "#include \"PragmaInventoryDto.h\"",
            "struct TPragmaAnyTypeId<FPragma_Inv_Bag>\n{\n\tstatic constexpr int32 Id = 7;",
            "case 7:\n\t\treturn FPragma_Inv_Bag::StaticStruct();"
        )
        // Only the Common message named as player data is registered in this file, and without
        // Addon hooks.
        val playerData = response.content("sdk-unreal4/PragmaPlayerDataGeneratedRtti.cpp")
        assertEquals(listOf("Rtti.RegisterStruct<FPragma_Common_Money>();"), playerData.lines().map { it.trim() }.filter { it.startsWith("Rtti.") })
        assertContainsAll(playerData, "#include \"PragmaCommonDto.h\"")
        // The general RTTI file registers Item with its Addon hooks, and registers Count as a
        // oneof of Item under its field name.
        assertContainsAll(
            response.content("sdk-unreal4/PragmaGeneratedRtti.cpp"),
            "#include \"PragmaFriendsDto.h\"",
            "Rtti.RegisterStruct<FPragma_Inv_Item>(&FPragma_Inv_Item::AddonToJson, &FPragma_Inv_Item::AddonFromJson);",
            "Rtti.RegisterOneOf<FPragma_Inv_Item_Count, FPragma_Inv_Item>(TEXT(\"Count\"));"
        )
    }

    @Test
    fun `unity types, any ids, registration, raw services and fakes`() {
        // Run without flags, so Legacy's raw service is generated and registered as well.
        val response = runPlugin(SdkMain::main, allFiles)

        assertNoHtmlEntity(response)
        // The type map is checked in both directions: backend name to C# type, and C# type back to
        // name.
        assertContainsAll(
            response.content("sdk-unity/GeneratedTypes.generated.cs"),
            "{ \"Inventory.GetItemsV1Request\", typeof(global::Game.Inventory.GetItemsV1Request) },",
            "{ typeof(global::Social.Friends.InviteV1Request), \"Friends.InviteV1Request\" },"
        )
        assertContainsAll(
            response.content("sdk-unity/AnyUtil.generated.cs"),
            "{ 7, typeof(global::Game.Inventory.Bundle) },",
            "{ typeof(global::Game.Inventory.Bundle), 7 },"
        )
        // Legacy's service appears here because no --noCodegenServices flag was passed.
        assertEquals(
            listOf("playerSession.RegisterService(new InvServiceRaw(playerSession));", "playerSession.RegisterService(new FriendsServiceRaw(playerSession));",
                "playerSession.RegisterService(new LegacyServiceRaw(playerSession));", "partnerSession.RegisterService(new InvPartnerServiceRaw(partnerSession));"),
            response.content("sdk-unity/GeneratedServiceRegistration.cs").lines().map { it.trim() }.filter { it.contains("RegisterService(") }
        )
        assertContainsAll(
            response.content("sdk-unity/generated-services/GameInvServiceRaw.cs"),
            "namespace Game.Inventory",
            "public class InvServiceRaw",
            "Pragma.SessionType.Player;",
            "Pragma.BackendType.Game;",
            "public Task<GetItemsV1Response> GetItemsV1Async(GetItemsV1Request request) =>",
            "_session.AddNotificationHandler<ItemsChangedV1Notification>(BackendType,",
            "public event Action<ItemsChangedV1Notification> OnItemsChangedV1Notification;"
        )
        assertContainsAll(
            response.content("sdk-unity/generated-services/SocialFriendsServiceRaw.cs"),
            "namespace Pragma.Playerdata", "Pragma.BackendType.Social;", "IsSocialBackend = true;"
        )
        assertContainsAll(response.content("sdk-unity/generated-services/GameInvPartnerServiceRaw.cs"), "Pragma.SessionType.Server;")
        // The fake records each request in a list, replies with a preset Next...Response, and
        // offers a Raise method to fire notifications by hand.
        assertContainsAll(
            response.content("sdk-unity/generated-fake-services/FakeGameInvServiceRaw.cs"),
            "public class FakeInvServiceRaw",
            "GetItemsV1Requests.Add(request);",
            "return Task.FromResult(NextGetItemsV1Response);",
            "public void RaiseItemsChangedV1Notification(ItemsChangedV1Notification notification) =>"
        )
    }

    @Test
    fun `a type from an earlier run resolves through its json file`() {
        val earlier = Unreal4SdkGenerator().apply { generate("earlier", requestFor(Common.getDescriptor())) }
        val json = Files.createTempFile("pragma-protos", ".json")
        Files.writeString(json, earlier.pragmaProtoJson())
        // Only Inventory is marked for generation, so its Money field must be resolved through the
        // JSON file.
        val request = allFiles.toBuilder().clearFileToGenerate().addFileToGenerate(Inventory.getDescriptor().name).build()

        val response = runPlugin(SdkMain::main, request, json.toString())

        assertFalse(response.hasError(), response.error)
        // Balance resolves to the Money struct named by the earlier run.
        assertContainsAll(response.content("sdk-unreal4/PragmaInventoryDto.h"), "\tFPragma_Common_Money Balance;")
    }

    @Test
    fun `generator errors reach protoc in the response and fail the run`() {
        // Same request as the JSON test above but without the JSON argument, so the Money field
        // cannot be resolved.
        val onlyInventory = allFiles.toBuilder().clearFileToGenerate().addFileToGenerate(Inventory.getDescriptor().name).build()
        // Three failures: a nested message definition, an unresolved field type, and a type that
        // is both force-included and hidden.
        val cases = mapOf(
            requestFor(Nested.getDescriptor()) to "Nested protobuf type defs are not currently supported",
            onlyInventory to "Unknown type '.game.common.Money' for field named 'balance'",
            requestFor(Hidden.getDescriptor()) to "type Forced has both force_include_type = true and ExternalVisibility = HIDE"
        )
        for ((request, message) in cases) {
            val response = runPlugin(SdkMain::main, request)
            assertTrue(response.error.contains(message), response.error)
            // A failing run returns only the error, with no partial files.
            assertEquals(0, response.fileCount)
        }
    }
}
