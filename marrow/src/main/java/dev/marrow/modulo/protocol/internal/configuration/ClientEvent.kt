/*
 * Defines the closed set of events the client configuration code consumes: a start signal, inbound
 * frames, results of asynchronous operations, timer expiry, failures, and the end of configuration
 * or of the connection. Each result event carries an OperationId naming the operation it answers,
 * so a `when` over this sealed type must cover every case.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.client.BlobAcknowledgement
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.SyncInventoryEntry
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import java.util.UUID

internal sealed interface ClientEvent {
    data object Begin : ClientEvent
    /**
     * Carries both the received bytes and the frame decoded from them.
     */
    data class Inbound(val raw: Binary, val frame: ClientFrame) : ClientEvent
    data class TrustResolved(val operation: OperationId, val resolution: TrustResolution) : ClientEvent
    data class OfferReady(
        val operation: OperationId,
        val offerId: UUID,
        val offer: SyncProfileOffer,
        val missing: List<SyncInventoryEntry>,
    ) : ClientEvent

    data class ChunkStored(
        val operation: OperationId,
        val acknowledgement: BlobAcknowledgement,
    ) : ClientEvent

    data class BlobCommitted(
        val operation: OperationId,
        val result: ClientCommitResult,
    ) : ClientEvent

    data class ActivationResolved(
        val operation: OperationId,
        val active: Boolean,
        val diagnostic: String = "",
    ) : ClientEvent

    data class DeactivationResolved(
        val operation: OperationId,
        val succeeded: Boolean,
        val diagnostic: String = "",
    ) : ClientEvent

    /**
     * Unlike Failed below, this failure is tied to a specific operation.
     */
    data class EffectFailed(
        val operation: OperationId,
        val failure: ProtocolFailure,
    ) : ClientEvent
    /**
     * Identified by a DeadlineToken rather than an OperationId.
     */
    data class TimerFired(val token: DeadlineToken) : ClientEvent
    data class Failed(val failure: ProtocolFailure) : ClientEvent
    data object ConfigurationFinishing : ClientEvent
    data object Disconnected : ClientEvent
}
