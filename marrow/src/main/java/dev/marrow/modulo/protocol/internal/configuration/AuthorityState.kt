/*
 * Holds the authority's progress through one session as an immutable snapshot: transaction state,
 * trust challenge, sync plan with cursor, pending blob opens and transfers. The factory derives
 * the starting snapshot from an AuthoritySetup.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.SyncPlanEntry
import dev.marrow.modulo.protocol.client.TrustChallenge
import dev.marrow.modulo.protocol.state.ConnectionStateMachine
import java.util.UUID

internal data class AuthorityState(
    val setup: AuthoritySetup,
    val transaction: TransactionState,
    val challenge: TrustChallenge,
    val challengeFrame: ClientFrame? = null,
    val sawModuloFrame: Boolean = false,
    val plan: List<SyncPlanEntry> = emptyList(),
    val planCursor: Int = 0,
    val retriedCurrentBlob: Boolean = false,
    val pendingOpens: Map<OperationId, PendingBlobOpen> = emptyMap(),
    val transfers: List<AuthorityTransfer> = emptyList()
) {
    companion object {
        /**
         * The session id goes into both the transaction and the challenge, which also takes the
         * setup's trust deadline; other fields keep empty defaults, e.g. planCursor 0 over an
         * empty plan.
         */
        fun initial(namespace: UUID, setup: AuthoritySetup): AuthorityState =
            AuthorityState(
                setup = setup,
                transaction = TransactionState(
                    machine = ConnectionStateMachine.initial(),
                    transitionNamespace = namespace,
                    sessionId = setup.sessionId
                ),
                challenge = TrustChallenge(
                    setup.serverNonce,
                    setup.sessionId,
                    setup.displayName,
                    setup.catalogGeneration,
                    setup.generationFingerprint,
                    setup.trustDeadlineMillis
                )
            )
    }
}
