package pragma.rpc

/**
 * Marker interfaces that the java-post plugin adds to protoc's generated message classes.
 */
interface Rpc

interface Request : Rpc

interface Response : Rpc

interface Notification : Rpc

interface Data : Rpc
