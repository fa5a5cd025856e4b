import pragma.protoc.plugin.custom.UnitySdkGenerator
import pragma.protoc.plugin.custom.Unreal4SdkGenerator

class SdkMain {
    companion object {
        /**
         * This is the main entrypoint to our 'protoc' plugin executable.
         * The serialized CodeGeneratorRequest is read from standard input.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // Both generators get the full argument array; their files are merged into one
            // response in this order.
            val plugins = mapOf(
                "sdk-unreal4" to Unreal4SdkGenerator(args),
                "sdk-unity" to UnitySdkGenerator(args)
            )
            runPlugins(plugins)
        }
    }
}
