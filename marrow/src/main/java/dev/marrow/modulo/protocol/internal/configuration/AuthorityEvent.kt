/*
 * Declares a sealed set of events: inbound frames, blob effect results, timer firings, failures
 * and lifecycle signals. Because the interface is sealed, a when over it can be exhaustive without
 * an else branch.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.client.ClientFrame

/** Typed transport and effect events. */
internal sealed interface AuthorityEvent {
    data object Begin : AuthorityEvent

    /**
     * Keeps the undecoded bytes next to the decoded frame, so a handler has both.
     */
    data class Inbound(
        val raw: Binary,
        val frame: ClientFrame,
    ) : AuthorityEvent

    /**
     * The operation id ties this result to its effect; BlobChunkRead and EffectFailed carry the
     * same kind of id.
     */
    data class BlobOpened(
        val operation: OperationId,
        val available: Boolean,
    ) : AuthorityEvent

    data class BlobChunkRead(
        val operation: OperationId,
        val bytes: Binary,
    ) : AuthorityEvent

    data class TimerFired(val token: DeadlineToken) : AuthorityEvent
    data class Failed(val failure: ProtocolFailure) : AuthorityEvent
    data object ConfigurationFinishing : AuthorityEvent
    data object Disconnected : AuthorityEvent

    data class EffectFailed(
        val operation: OperationId,
        val failure: ProtocolFailure,
    ) : AuthorityEvent
}
