/*
 * Groups a physical site family, source identity, exact raw method descriptor and selected atom,
 * and rejects a blank atom at construction.
 */
package dev.marrow.weave.engine

import java.lang.constant.MethodTypeDesc

internal data class OriginalSpec(
    val physicalFamily: PhysicalSiteFamily,
    val sourceIdentity: PhysicalSourceIdentity,
    val exactRawDescriptor: MethodTypeDesc,
    val selectedAtom: String
) {
    init {
        require(selectedAtom.isNotBlank()) { "Original selected atom must not be blank" }
    }
}
