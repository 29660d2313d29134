/*
 * Pairs a patch operation with an authority scope as one value.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchOperation

private data class CompositeBoundaryClaim(
    val authority: PatchOperation.AuthorityScope,
    val operation: PatchOperation,
)
