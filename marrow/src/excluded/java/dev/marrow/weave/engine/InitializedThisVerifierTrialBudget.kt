/*
 * Keeps one allowance of 96 verifier trials that successive initialized-this candidate batches
 * draw down for as long as the instance lives; a batch larger than what remains fails the
 * operation.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation

// Aggregate budget of verifier trials shared by initialized-this candidates.
internal class InitializedThisVerifierTrialBudget {
    private var remaining = 96

    fun consume(candidateCount: Int, operation: PatchOperation.Inject) {
        check(candidateCount >= 0) { "negative initialized-this candidate count" }
        // The check runs before any deduction, so a failing request leaves remaining unchanged:
        // with 10 left, a request for 12 throws and 10 stay; a request of 0 always passes.
        if (candidateCount > remaining) throw failure(
            PatchTransformException.Code.UNSUPPORTED_OPERATION,
            operation.operationId,
            "initialized-this aggregate verifier-trial budget exhausted: $candidateCount " +
                "candidates require trials, $remaining remain of 96",
        )
        remaining -= candidateCount
    }
}
