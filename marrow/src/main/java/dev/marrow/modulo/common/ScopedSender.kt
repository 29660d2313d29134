package dev.marrow.modulo.common

import java.util.UUID
import java.util.concurrent.CompletionStage

/**
 * A transport capability bound to a scope.
 */
interface ScopedSender<in T> {
    /**
     * Sends a payload to the scope's recipients.
     */
    fun send(value: T): CompletionStage<*>

    /**
     * Because T is declared in, a ScopedSender<Any> can be used where ScopedSender<String> is
     * expected.
     */
    fun sendTo(recipient: UUID, value: T): CompletionStage<*>

    fun sendTo(peer: PeerContext, value: T): CompletionStage<*>
}
