package pragma.protoc.plugin.custom

/**
 * The name of the file generated for one proto file, without its extension, for templates to include.
 */
data class GeneratedDependencyInfoTemplateContext(val generatedFileName: String)
