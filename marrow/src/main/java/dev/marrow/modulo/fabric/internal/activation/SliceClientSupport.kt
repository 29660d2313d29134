package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.client.ClientConnection
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope

/**
 * Marks the members of a slice's context that reach past the Modulo API into the host game.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalModulo

/** The server a slice's context was created for; fixed for the life of the context. */
internal class SliceClientConnection(
    override val serverIdentity: String,
) : ClientConnection

/** The check the client store runs on each use of a slice's data: the slice's scope must still be usable. */
internal fun sliceClientDataLookup(scope: RuntimeScope): () -> Unit = scope::ensureUsable
