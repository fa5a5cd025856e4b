package pragma.protoc.plugin.custom

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto

abstract class MustacheSdkGenerator(
  args: Array<String> = emptyArray(),
  private val fileWrapper: PragmaProtoFileWrapper = PragmaProtoFileWrapper()
) : SdkGenerator(args) {

  /**
   * Every argument not starting with "--" is taken as a path to a JSON file of earlier type
   * mappings.
   */
  private val previousProtosPaths: List<String> = args.filterNot { it.startsWith("--") }
  /**
   * "--playerDataProtoFiles=a.proto,b.proto" yields {"a.proto", "b.proto"}; repeated flags are
   * merged and duplicates collapse.
   */
  protected val playerDataProtoFiles: Set<String> = args.filter { it.startsWith(playerDataProtoFilesArgPrefix) }
    .map { it.replace(playerDataProtoFilesArgPrefix, "").split(",") }.flatten().toSet()

  private val previousProtos: MutableMap<String, String> = mutableMapOf()
  protected var qualifiedToNativeType: MutableMap<String, String> = mutableMapOf()

  protected abstract fun createMessageTemplateContexts(
    namespace: String,
    message: DescriptorProto
  ): Pair<MessageTemplateContext, List<OneOfTemplateContext>>

  /**
   * Creates the template contexts for the oneof fields of [message].
   * @return The oneof template contexts; empty by default.
   */
  protected open fun createOneOfTemplateContexts(
    namespace: String,
    message: DescriptorProto
  ): List<OneOfTemplateContext> {
    return listOf()
  }

  protected abstract fun createEnumTemplateContext(namespace: String, type: EnumDescriptorProto): EnumTemplateContext

  /**
   * Use the previous protos mapping to add the types into the generator
   */
  fun populatePreviousProtos() {
    previousProtosPaths.forEach { path ->
      val fileContents = fileWrapper.read(path)
      val mapper = ObjectMapper()
      val type = mapper.typeFactory.constructMapType(Map::class.java, String::class.java, String::class.java)
      // Each file must be a flat JSON object of string to string; keys in later files overwrite
      // earlier ones.
      previousProtos.putAll(mapper.readValue(fileContents, type))
    }
  }

  fun populateQualifiedToNativeTypeMap(files: List<FileDescriptorProto>) {
    // This rereads the previous-proto files on every call.
    populatePreviousProtos()
    files.forEach { file ->
      // Generated types are named within the file's custom namespace rather than its package.
      val namespace = generateCustomNamespace(file)
      // Start by collecting enums...
      qualifiedToNativeType.putAll(file.enumTypeList.associate {
        fullyQualifiedTypeName(file.`package`, it.name) to generatedType(namespace, it)
      })

      file.messageTypeList.forEach { errorIfForceIncludeAndHidden(it) }

      // Then followed by regular messages...
      collectMessageNativeTypes(
        messages = file.messageTypeList,
        packagePath = file.`package`,
        namespace = namespace,
        collectMaps = false
      )

      // Lastly include maps...
      collectMessageNativeTypes(
        messages = file.messageTypeList,
        packagePath = file.`package`,
        namespace = namespace,
        collectMaps = true
      )
    }
  }

  /**
   * Sorts the messages in order such that they do not depend on any messages
   * above them. Circular dependencies are permitted (ie: A -> B -> C -> B).
   *
   * @return A topologically sorted list of messages, sorted by their
   *     dependencies starting with those that do not depend on another message
   *     and ending with those that depend on multiple.
   */
  protected fun getDependencySortedMessages(file: FileDescriptorProto): List<DescriptorProto> {
    val fullyQualifiedTypeNameToMessage = file.messageTypeList.associateBy { message ->
      fullyQualifiedTypeName(file.`package`, message.name)
    }

    val graph = DirectedUniqueGraph<DependencyGraphEntry>()
    file.messageTypeList.forEach { message ->
      val messageEntry = DependencyGraphEntry(
        fullyQualifiedTypeName(file.`package`, message.name),
        message
      )

      graph.addVertex(messageEntry)
      message.nestedTypeList.forEach { nested ->
        if (nested.options.hasMapEntry()) {
          // Protobuf map keys are always scalar, so only the value field can add a message
          // dependency.
          nested.fieldList.find { field ->
            field.name == "value"
          }?.let { valueField ->
            fieldDependency(valueField.typeName, fullyQualifiedTypeNameToMessage)?.let {
              messageEntry.dependsOn(it, graph)
            }
          }
        }
      }

      message.fieldList.forEach { field ->
        if (field.type == FieldDescriptorProto.Type.TYPE_MESSAGE) {
          // Only top-level messages of this same file are found; types from other files and nested
          // types add no edge.
          val entry = fieldDependency(field.typeName, fullyQualifiedTypeNameToMessage)
          if (entry != null) {
            messageEntry.dependsOn(entry, graph)
          }
        }
      }
    }

    // Continue lets cycles through instead of failing, so the order within a cycle is whatever the
    // sort produces.
    val dependencySortResult = graph.topologicalSort(DirectedUniqueGraph.CycleHandlingStrategy.Continue)
    return dependencySortResult.values.map { it.message }
  }

  private fun DependencyGraphEntry.dependsOn(other: DependencyGraphEntry, parent: DirectedUniqueGraph<DependencyGraphEntry>) {
    // The edge runs from the dependency to the dependent, so the sort emits dependencies first.
    parent.addEdge(other, this)
  }

  private fun fieldDependency(
    typeName: String,
    messageLookup: Map<String, DescriptorProto>
  ): DependencyGraphEntry? {
    return messageLookup[typeName]?.let {
      // This builds a new entry for the looked-up message rather than reusing the vertex added for
      // it.
      DependencyGraphEntry(typeName, it)
    }
  }

  /**
   * Returns a qualified name for a oneof, built from the namespace, its enclosing
   * message's name and the oneof's index, e.g. for the first oneof of message
   * `SomeCustom` this produces `<namespace>_SomeCustom_oneof_0`.
   */
  protected fun qualifiedOneofName(namespace: String, messageName: String, oneofIndex: Int): String {
    // For example, namespace "Game", message "Foo" and index 1 give "Game_Foo_oneof_1".
    return "${namespace}_${messageName}_oneof_$oneofIndex"
  }

  /**
   * Collects the native types of [messages] and their nested types into qualifiedToNativeType.
   * Map entries are only collected when [collectMaps] is `true`, so that they can be resolved
   * after the regular messages have been collected.
   *
   * @throws IllegalStateException if a map entry is missing its key or value, or its value
   *     type can not be resolved
   *
   * @param collectMaps Whether or not to collect *map* keys or to *skip* them.
   */
  private fun collectMessageNativeTypes(
    messages: List<DescriptorProto>,
    packagePath: String,
    namespace: String,
    collectMaps: Boolean
  ) {
    messages.forEach { message ->
      val name = message.name
      val qualifiedTypeName = fullyQualifiedTypeName(packagePath, name)
      if (message.options.mapEntry) {
        if (collectMaps) {
          val keyType = message.fieldList.find { field ->
              field.name == "key"
          }
          val valueType = message.fieldList.find { field ->
              field.name == "value"
          }
          check(keyType != null && valueType != null) {
            "Map type $qualifiedTypeName is missing a key or value."
          }
          // The value type may not resolve (e.g. nested maps), so throw a more descriptive error
          try {
            // The map's native type is built from its value and key fields, so the value's message
            // type should already be registered by the first pass.
            qualifiedToNativeType[qualifiedTypeName] = generatedType(valueType, keyType)
          } catch (ex: IllegalStateException) {
            // This replaces the caught exception's message with one naming the map entry; the
            // original exception is not attached.
            error(
              "Unable to find an existing type for value type '$valueType' in map entry " +
                "'$qualifiedTypeName'. Note that nested maps are currently unsupported."
            )
          }
        }
      } else {
        // This runs on both passes because only map entries check collectMaps, so the map pass
        // writes each message key a second time.
        qualifiedToNativeType[qualifiedTypeName] = generatedType(namespace, message)
      }
      // Nested types are qualified under their parent's name, so Inner inside pkg.Outer is
      // registered under the name built from pkg.Outer and Inner.
      collectMessageNativeTypes(message.nestedTypeList, qualifiedTypeName, namespace, collectMaps)
    }
  }

  open fun getEnumName(type: EnumDescriptorProto): String {
    return type.name
  }

  fun generatedType(namespace: String, type: EnumDescriptorProto): String {
    return generatedTypeInternal(ProtobufType.Enum, namespace, getEnumName(type))
  }

  open fun getTypeName(type: DescriptorProto): String {
    return type.name
  }

  fun generatedType(namespace: String, type: DescriptorProto): String {
    return generatedTypeInternal(ProtobufType.Message, namespace, getTypeName(type))
  }

  abstract fun generatedType(field: FieldDescriptorProto): String

  open fun generatedType(valueType: FieldDescriptorProto?, keyType: FieldDescriptorProto?): String = ""

  protected abstract fun generatedTypeInternal(protoType: ProtobufType, namespace: String, typeName: String): String

  fun buildMessageType(field: FieldDescriptorProto): String {
    // Types from this run take precedence over previous protos; an unknown type throws
    // IllegalStateException naming the field and its number.
    return qualifiedToNativeType[field.typeName]
      ?: previousProtos[field.typeName]
      ?: error("Unknown type '${field.typeName}' for field named '${field.name}' @ field number '${field.number}'")
  }

  open fun generatedTypeDefaultValue(field: FieldDescriptorProto) = ""

  protected fun jsonType(field: FieldDescriptorProto): String {
    // Fields for which isFixed128 holds are reported as String, whatever their declared type.
    val fieldType = if (isFixed128(field)) Type.TYPE_STRING else field.type
    return when (fieldType) {
      Type.TYPE_DOUBLE -> "Double"
      Type.TYPE_FLOAT -> "Float"
      Type.TYPE_INT32, Type.TYPE_SINT32, Type.TYPE_SFIXED32 -> "Int32"
      Type.TYPE_UINT32, Type.TYPE_FIXED32 -> "UInt32"
      Type.TYPE_INT64, Type.TYPE_SINT64, Type.TYPE_SFIXED64 -> "Int64"
      Type.TYPE_UINT64, Type.TYPE_FIXED64 -> "UInt64"
      Type.TYPE_BOOL -> "Bool"
      Type.TYPE_STRING -> "String"
      Type.TYPE_ENUM -> "Enum"
      Type.TYPE_MESSAGE -> "Struct"
      Type.TYPE_GROUP -> error("Proto 'groups' are deprecated and unsupported. https://developers.google.com/protocol-buffers/docs/proto#groups")
      // Bytes are reported as String, the same as text fields.
      Type.TYPE_BYTES -> "String"
      null -> error("Proto type is null: '${field.name}', field number: ${field.number}. This shouldn't happen.")
    }
  }

  /**
   * Enums count as primitive, while strings, bytes and messages do not; unlike jsonType, fixed128
   * is not checked here.
   */
  protected fun isPrimitiveField(field: FieldDescriptorProto): Boolean {
    return when (field.type) {
      Type.TYPE_FIXED64, Type.TYPE_SFIXED64, Type.TYPE_DOUBLE,
      Type.TYPE_FIXED32, Type.TYPE_SFIXED32, Type.TYPE_FLOAT,
      Type.TYPE_INT32, Type.TYPE_SINT32, Type.TYPE_UINT32,
      Type.TYPE_INT64, Type.TYPE_SINT64, Type.TYPE_UINT64,
      Type.TYPE_BOOL, Type.TYPE_ENUM -> true

      Type.TYPE_GROUP -> error("Proto 'groups' are deprecated and unsupported. https://developers.google.com/protocol-buffers/docs/proto#groups")
      Type.TYPE_STRING, Type.TYPE_MESSAGE, Type.TYPE_BYTES -> false
      null -> error("Proto type is null: '${field.name}', field number: ${field.number}. This shouldn't happen.")
    }
  }

  fun pragmaProtoJson() = pragmaProtoJsonObject().toString()

  fun pragmaProtoJsonObject(): JsonNode {
    // Only this run's types are written, as a string-to-string object, the same shape
    // populatePreviousProtos reads.
    return ObjectMapper().valueToTree(qualifiedToNativeType)
  }

}
