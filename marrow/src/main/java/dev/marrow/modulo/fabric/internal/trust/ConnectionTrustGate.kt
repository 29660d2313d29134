/*
 * Returns an already completed trust outcome that is fixed when the gate is constructed, with no
 * network work. The endpoint only has to have a non-blank host.
 */
package dev.marrow.modulo.fabric.internal.trust

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/** Pre-connection gate; never opens a secondary client connection. */
class ConnectionTrustGate(private val trustedBeforeConnection: Boolean) {
    fun evaluate(endpoint: EndpointIdentity): CompletionStage<TrustOutcome> {
        // A blank host throws IllegalArgumentException at once rather than producing a failed
        // future.
        require(endpoint.logicalHost.isNotBlank())
        return CompletableFuture.completedFuture(
            TrustOutcome(
                trustedBeforeConnection,
                if (trustedBeforeConnection) "Approved before the Minecraft connection" else "Endpoint was not trusted before the Minecraft connection",
            ),
        )
    }
}
