/*
 * Reads a file's whole text after normalizing its path and resolving it against the working
 * directory.
 */
package pragma.protoc.plugin.custom

import java.nio.file.Path

class PragmaProtoFileWrapper {
    fun read(path: String) =
        Path
            .of(path)
            .normalize()
            .toAbsolutePath()
            .toFile()
            .readText()
}
