/*
 * Models the client side of a configuration transaction as one data class whose fields start null,
 * empty, zero or false. The companion's factory builds the starting state from a namespace and
 * resume data. Being a data class, a state can be derived with copy.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.client.SyncInventoryEntry
import dev.marrow.modulo.protocol.client.SyncPlanEntry
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.client.TrustChallenge
import java.util.UUID

/**
 * Immutable snapshot of the client side of a configuration transaction.
 */
internal data class ClientState(
    val transaction: TransactionState,
    val clientBuildId: String = "modulo-client",
    val activeFingerprint: Digest? = null,
    val reentryFingerprint: Digest? = null,
    val acceptedChallengeWire: Binary? = null,
    val challenge: TrustChallenge? = null,
    val trustOperation: OperationId? = null,
    val offerAssemblyOperation: OperationId? = null,
    val offerId: UUID? = null,
    val offer: SyncProfileOffer? = null,
    val missing: List<SyncInventoryEntry> = emptyList(),
    val plan: List<SyncPlanEntry> = emptyList(),
    val planCursor: Int = 0,
    val awaitingUpToDateActivate: Boolean = false,
    val transfer: ClientTransfer? = null,
    val stagedTransfer: ClientTransfer? = null,
    val pendingChunk: PendingChunk? = null,
    val commitOperation: OperationId? = null,
    val activationOperation: OperationId? = null,
    val deactivationOperation: OperationId? = null,
    val pendingTerminal: ConfigurationTerminal? = null,
    val retriedCurrentBlob: Boolean = false
) {
    public companion object {
        /**
         * Only the resume's machine and active fingerprint carry over. The plan cursor starts at
         * 0, and every operation, offer and transfer field stays unset.
         */
        public fun initial(
            namespace: UUID,
            resume: ClientResume = ClientResume(),
            clientBuildId: String = "modulo-client"
        ): ClientState {
            // Counts UTF-16 chars, so 1 or 128 passes but an empty ID or 129 throws
            // IllegalArgumentException before any state exists.
            require(clientBuildId.length in 1..128) { "Client build ID must be 1..128 chars" }
            // The reentry fingerprint is not seeded from the resume.
            return ClientState(
                transaction = TransactionState(machine = resume.machine, transitionNamespace = namespace),
                clientBuildId = clientBuildId,
                activeFingerprint = resume.activeFingerprint
            )
        }
    }
}
