import pragma.protoc.plugin.custom.JavaPostGenerator

class JavaPostMain {
    companion object {
        /**
         * This is the main entrypoint to our 'protoc' plugin executable.
         * The serialized CodeGeneratorRequest is read from standard input.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // arg[0] is handed to the generator, or an empty string if no argument was given.
            val plugins = mapOf("java-post" to JavaPostGenerator(if (args.isEmpty()) "" else args[0]))
            // Only the java-post generator is registered, so the response holds just its files.
            runPlugins(plugins)
        }
    }
}
