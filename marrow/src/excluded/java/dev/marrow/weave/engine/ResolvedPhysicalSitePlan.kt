/*
 * Checks at construction that a resolved physical site plan is consistent with itself. The
 * original, the replacement and every continuation must share the exact site descriptor, and the
 * bridge type must equal appendContext of site and context types. The key, the inactive original
 * and every receipt must agree on source identity and family. Each logical receipt must point back
 * to this key and index and, by its composition role, to the replacement or to an outer
 * continuation of the same role. Any mismatch throws IllegalArgumentException from require.
 */
package dev.marrow.weave.engine

import java.lang.constant.MethodTypeDesc

internal data class ResolvedPhysicalSitePlan(
    val key: PhysicalSiteKey,
    val sourceSite: SourceInstructionId,
    val siteType: MethodTypeDesc,
    val originalType: MethodTypeDesc,
    val contextType: MethodTypeDesc,
    val bridgeType: MethodTypeDesc,
    val inactiveOriginal: OriginalSpec,
    val replacement: ReplacementNode?,
    val outer: List<ContinuationNode>,
    val logicalReceipts: List<LogicalSiteReceipt>,
) {
    /**
     * Checks run in order and stop at the first failure; copy() reruns them because it calls the
     * constructor.
     */
    init {
        require(originalType == siteType) { "Physical original type O must exactly equal site type S" }
        require(bridgeType == appendContext(siteType, contextType)) {
            "Physical bridge type E must equal appendContext(S, C)"
        }
        require(key.sourceIdentity.primarySourceSite == sourceSite) {
            "Physical key source identity must agree with the plan source site"
        }
        require(key.exactRawDescriptor == siteType) {
            "Physical key descriptor must exactly equal site type S"
        }
        require(inactiveOriginal.physicalFamily == key.physicalFamily) {
            "Inactive original family must agree with the physical key"
        }
        require(inactiveOriginal.sourceIdentity == key.sourceIdentity) {
            "Inactive original source identity must agree with the physical key"
        }
        require(inactiveOriginal.exactRawDescriptor == originalType) {
            "Inactive original descriptor must exactly equal O"
        }
        // A null replacement is allowed, but then any receipt with the REPLACEMENT role fails the
        // check further down.
        require(replacement == null || replacement.exactRawDescriptor == siteType) {
            "Replacement descriptor must exactly equal S"
        }
        require(outer.all { it.exactRawDescriptor == siteType }) {
            "Every continuation descriptor must exactly equal S"
        }
        // With no receipts, the per-receipt loop below would check nothing, so an empty list is
        // rejected outright.
        require(logicalReceipts.isNotEmpty()) { "Physical site must retain at least one logical receipt" }
        logicalReceipts.forEach { receipt ->
            require(receipt.physicalSiteKey == key) { "Logical receipt physical key mismatch" }
            require(receipt.physicalSiteIndex == key.sortedPhysicalSiteIndex) {
                "Logical receipt physical site index mismatch"
            }
            require(receipt.sourceSite == sourceSite) { "Logical receipt source site mismatch" }
            require(receipt.selectedAtom == inactiveOriginal.selectedAtom) {
                "Logical receipt selected atom mismatch"
            }
            require(receipt.siteType == siteType) { "Logical receipt site type mismatch" }
            require(receipt.bridgeType == bridgeType) { "Logical receipt bridge type mismatch" }
            when (receipt.compositionRole) {
                CompositionRole.REPLACEMENT ->
                    require(replacement != null) { "Replacement receipt requires a replacement node" }
                CompositionRole.WRAP,
                CompositionRole.MODIFY,
                CompositionRole.MODIFY_ARGS,
                CompositionRole.CONDITION -> {
                    // A continuation-role receipt with a null compositionIndex throws here. With
                    // three outer nodes, index 2 passes the range check below and index 3 fails.
                    val index = requireNotNull(receipt.compositionIndex)
                    require(index in outer.indices) { "Logical receipt continuation index is outside the physical chain" }
                    require(outer[index].compositionRole == receipt.compositionRole) {
                        "Logical receipt continuation role mismatch"
                    }
                }
            }
        }
    }
}
