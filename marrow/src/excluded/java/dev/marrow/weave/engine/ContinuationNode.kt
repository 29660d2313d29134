package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import dev.marrow.weave.PlanOwner
import java.lang.constant.MethodTypeDesc

/**
 * One node in the continuation call graph composing patches at one boundary.
 *
 * @property packageId The owning plan's identity.
 * @property authority The authority scope of this operation.
 * @property operation The operation contributed by this package.
 * @property exactRawDescriptor The exact raw call-site method descriptor.
 * @property compositionRole Any role except REPLACEMENT.
 */
public data class ContinuationNode(
    val packageId: PlanOwner,
    val authority: PatchOperation.AuthorityScope,
    val operation: PatchOperation,
    val exactRawDescriptor: MethodTypeDesc,
    val compositionRole: CompositionRole,
) {
    /**
     * Only REPLACEMENT is rejected here. WRAP, MODIFY, MODIFY_ARGS and CONDITION all pass, so a
     * node built with a REPLACEMENT role fails with IllegalArgumentException at construction.
     */
    init {
        require(compositionRole != CompositionRole.REPLACEMENT) {
            "Continuation nodes must have WRAP, MODIFY, or CONDITION composition role"
        }
    }
}
