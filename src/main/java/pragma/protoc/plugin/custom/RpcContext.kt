/*
 * Holds a single rpc's name; RawServiceContext keeps lists of these for rpcs and notifications.
 */
package pragma.protoc.plugin.custom

data class RpcContext(
    val rpcName: String
)
