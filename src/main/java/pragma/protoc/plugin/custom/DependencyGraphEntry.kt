package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.DescriptorProto

/**
 * Contains necessary metadata for types and services needed for code generation.
 */
data class DependencyGraphEntry(
    /**
     * Namespace qualified type name of this type/service.
     */
    val fullyQualifiedTypeName: String,
    val message: DescriptorProto
) {
    /**
     * Equality is based only on the fully-qualified type name of the type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DependencyGraphEntry

        // message is ignored, so entries with the same name but different descriptors are equal;
        // hashCode must stay name-only to match.
        if (fullyQualifiedTypeName != other.fullyQualifiedTypeName) return false

        return true
    }

    override fun hashCode(): Int {
        return fullyQualifiedTypeName.hashCode()
    }
}
