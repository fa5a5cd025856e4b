/*
 * Holds the names, namespace, session and backend types, backend flags, and notification and rpc
 * lists that describe one service for generation.
 */
package pragma.protoc.plugin.custom

data class RawServiceContext(
    val className: String,
    val dtoFileName: String,
    val csharpNamespace: String,
    val packageRoot: String,
    val serviceName: String,
    val sessionName: String,
    val sdkSessionType: String,
    val backendType: String,
    val isGameBackend: Boolean,
    val isSocialBackend: Boolean,
    val notifications: List<RpcContext>,
    val rpcs: List<RpcContext>
)
