/*
 * Stops generation with an error when a message's options both force-include the type and hide it
 * externally.
 */
package pragma.protoc.plugin.custom

import com.google.protobuf.DescriptorProtos.DescriptorProto

import pragma.PragmaOptions

internal fun errorIfForceIncludeAndHidden(message: DescriptorProto) {
    val forceInclude = message.options.getExtension(PragmaOptions.forceIncludeType)
    if (forceInclude &&
        message.options.getExtension(PragmaOptions.externalVisibility) == PragmaOptions.ExternalVisibility.HIDE
    ) {
        // error throws IllegalStateException naming the message, so callers don't continue past
        // it.
        error(
            "type ${message.name} has both force_include_type = true and " +
                "ExternalVisibility = HIDE. This isn't allowed"
        )
    }
}
