@file:JvmName("Unreal4SdkGeneratorKt")

package pragma.protoc.plugin.custom

val ignoredTypeNames = listOf(".google.protobuf.Struct")
val notExposedToBlueprintTypes = listOf("Fixed128", "int64", "uint64", "uint32", "double")

/**
 * For target "out" and filename "Foo" this gives "out/Foo.h".
 */
fun unrealOutputHeaderFilepath(
    target: String,
    filename: String
) = "$target/$filename.h"

fun unrealOutputCppFilepath(
    target: String,
    filename: String
) = "$target/$filename.cpp"
