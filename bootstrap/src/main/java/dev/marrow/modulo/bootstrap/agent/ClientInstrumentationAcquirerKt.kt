@file:JvmName("ClientInstrumentationAcquirerKt")

package dev.marrow.modulo.bootstrap.agent

import java.nio.file.Path

/** Absolute, normalized form of [path], with links resolved when the file system allows it. */
fun resolveRealPath(path: Path): Path {
    val normalized = path.toAbsolutePath().normalize()
    // If toRealPath fails, for example because the file does not exist, the normalized path is
    // used with links unresolved.
    return runCatching { normalized.toRealPath() }.getOrDefault(normalized)
}
