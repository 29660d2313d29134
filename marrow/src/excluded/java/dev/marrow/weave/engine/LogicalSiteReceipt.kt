package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation
import java.lang.constant.MethodTypeDesc

/**
 * Evidence for a logical mutation that reached a physical site.
 *
 * @param siteType Call descriptor ([MethodTypeDesc]) of the site.
 * @param bridgeType Emitted bridge descriptor ([MethodTypeDesc]).
 * @param compositionIndex Outer continuation index for [CompositionRole.WRAP],
 *   [CompositionRole.MODIFY], [CompositionRole.MODIFY_ARGS], and [CompositionRole.CONDITION]
 *   receipts; null for replacements.
 */
data class LogicalSiteReceipt(
    val operationId: PatchOperation.OperationId,
    val parentOperationId: PatchOperation.OperationId?,
    val physicalSiteKey: PhysicalSiteKey,
    val physicalSiteIndex: Int,
    val sourceSite: SourceInstructionId,
    val baselineOrdinal: Int,
    val selectedAtom: String,
    val siteType: MethodTypeDesc,
    val bridgeType: MethodTypeDesc,
    val compositionRole: CompositionRole,
    val compositionIndex: Int?,
) {
    init {
        require(physicalSiteIndex >= 0) { "Physical site index must be non-negative" }
        // The ordinal is stored twice, so a receipt whose copy disagrees with its source
        // instruction ID is rejected rather than trusted.
        require(baselineOrdinal == sourceSite.baselineOrdinal) {
            "Receipt baseline ordinal must agree with its source instruction ID"
        }
        require(selectedAtom.isNotBlank()) { "Receipt selected atom must not be blank" }
        // The when is exhaustive, so any new role must state here whether it carries an outer
        // continuation index.
        when (compositionRole) {
            CompositionRole.REPLACEMENT ->
                require(compositionIndex == null) {
                    "Replacement receipts do not have an outer continuation index"
                }
            // Zero is a valid index; only null or negative values fail.
            CompositionRole.WRAP,
            CompositionRole.MODIFY,
            CompositionRole.MODIFY_ARGS,
            CompositionRole.CONDITION,
            ->
                require(compositionIndex != null && compositionIndex >= 0) {
                    "Wrap and condition receipts require a non-negative outer continuation index"
                }
        }
    }
}
