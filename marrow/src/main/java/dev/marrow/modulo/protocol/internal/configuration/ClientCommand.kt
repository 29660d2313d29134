/*
 * Declares the fixed set of client command cases as a sealed interface. Each case is a data class,
 * so two commands are equal when their fields match, and a `when` over ClientCommand can cover
 * every case without an else branch.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.BlobChunk
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ProfileOfferSegment
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.client.TrustChallenge

internal sealed interface ClientCommand {
    /**
     * Send carries no OperationId, unlike the operation-scoped cases below.
     */
    data class Send(val frame: ClientFrame) : ClientCommand
    data class EvaluateTrust(val operation: OperationId, val challenge: TrustChallenge) : ClientCommand
    data class AcceptOfferSegment(val operation: OperationId, val segment: ProfileOfferSegment) : ClientCommand
    data class WriteChunk(val operation: OperationId, val transfer: ClientTransfer, val chunk: BlobChunk) : ClientCommand
    data class CommitBlob(val operation: OperationId, val entry: SyncBlobEntry) : ClientCommand
    data class MountProfile(val operation: OperationId, val offer: SyncProfileOffer) : ClientCommand
    data class ArmDeadline(val token: DeadlineToken) : ClientCommand
    /**
     * Cancellation names only a DeadlinePurpose rather than the DeadlineToken that ArmDeadline
     * carries.
     */
    data class CancelDeadline(val purpose: DeadlinePurpose) : ClientCommand
    data class DeactivateProfile(val operation: OperationId) : ClientCommand
    data class Disconnect(val diagnostic: String) : ClientCommand
    data class Complete(val terminal: ConfigurationTerminal) : ClientCommand
}
