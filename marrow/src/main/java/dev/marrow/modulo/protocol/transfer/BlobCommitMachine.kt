/*
 * Immutable state machine for one blob's commit: advance never mutates, it returns a copy with the
 * new phase. CANCEL resets any phase other than COMMITTED to MISSING, and CORRUPT while HASHING
 * restarts once before failing. Every other phase and event pair must appear in TRANSITIONS, or a
 * STATE_VIOLATION is thrown.
 */
package dev.marrow.modulo.protocol.transfer

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

data class BlobCommitMachine(
    val phase: BlobCommitPhase,
    val corruptionRetries: Int = 0,
) {
    fun advance(event: BlobCommitEvent): BlobCommitMachine {
        // CANCEL in COMMITTED skips this branch and reaches the table, which has no CANCEL entry,
        // so it throws.
        if (event == BlobCommitEvent.CANCEL && phase != BlobCommitPhase.COMMITTED) {
            return copy(phase = BlobCommitPhase.MISSING)
        }

        // A single digest mismatch restarts the transfer; a second one is fatal.
        if (event == BlobCommitEvent.CORRUPT && phase == BlobCommitPhase.HASHING) {
            if (corruptionRetries >= 1) {
                throw ProtocolException(ProtocolErrorCode.DIGEST_MISMATCH, "Second digest mismatch in one login")
            }
            // The copy carries the raised counter, which is how the next mismatch is caught; e.g.
            // retries 0 becomes 1, and a later HASHING plus CORRUPT throws.
            return copy(phase = BlobCommitPhase.MISSING, corruptionRetries = corruptionRetries + 1)
        }

        TRANSITIONS[phase to event]?.let {
            return copy(phase = it)
        }

        throw ProtocolException(
            ProtocolErrorCode.STATE_VIOLATION,
            "Illegal blob commit transition $phase + $event",
        )
    }

    companion object {
        /**
         * Only the forward path is listed, so COMMITTED and INVALID_ARTIFACT have no outgoing
         * entries, and CORRUPT outside HASHING throws; CANCEL from INVALID_ARTIFACT still returns
         * to MISSING through the branch above.
         */
        private val TRANSITIONS = mapOf(
            (BlobCommitPhase.MISSING to BlobCommitEvent.PARTIAL_FOUND) to BlobCommitPhase.PARTIAL,
            (BlobCommitPhase.MISSING to BlobCommitEvent.RECEIVE_STARTED) to BlobCommitPhase.RECEIVING,
            (BlobCommitPhase.PARTIAL to BlobCommitEvent.RECEIVE_STARTED) to BlobCommitPhase.RECEIVING,
            (BlobCommitPhase.RECEIVING to BlobCommitEvent.ALL_CHUNKS_DURABLE) to BlobCommitPhase.COMPLETE_UNVERIFIED,
            (BlobCommitPhase.COMPLETE_UNVERIFIED to BlobCommitEvent.HASH_STARTED) to BlobCommitPhase.HASHING,
            (BlobCommitPhase.HASHING to BlobCommitEvent.DIGEST_VERIFIED) to BlobCommitPhase.VALIDATING_KIND,
            (BlobCommitPhase.VALIDATING_KIND to BlobCommitEvent.KINDS_VALIDATED) to BlobCommitPhase.COMMITTED,
            (BlobCommitPhase.VALIDATING_KIND to BlobCommitEvent.INVALID) to BlobCommitPhase.INVALID_ARTIFACT,
        )
    }
}
