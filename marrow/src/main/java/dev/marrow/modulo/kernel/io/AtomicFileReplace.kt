/*
 * Moves source onto target in one atomic step and throws if the file system cannot move it
 * atomically.
 */
package dev.marrow.modulo.kernel.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object AtomicFileReplace {
    fun replace(source: Path, target: Path) {
        Files.move(
            source,
            target,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
}
