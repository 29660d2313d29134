/*
 * Pairs an optional patch plan with static handlers and state declarations, with states defaulting
 * to empty.
 */
package dev.marrow.weave.engine.ir

import dev.marrow.weave.PatchPlan

internal data class SlicePatchIr(
    val plan: PatchPlan?,
    val handlers: List<StaticPatchHandler>,
    val states: List<UniqueStateDeclaration> = emptyList(),
)
