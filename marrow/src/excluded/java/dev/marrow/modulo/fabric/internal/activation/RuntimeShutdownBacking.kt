package dev.marrow.modulo.fabric.internal.activation

import java.util.concurrent.CompletableFuture

/**
 * Result of invoking a runtime-shutdown handler: the profile [backing] it was
 * given and its optional [completion].
 */
internal data class RuntimeShutdownBacking(
    val backing: ProfileBacking,
    val completion: CompletableFuture<Void>?,
)
