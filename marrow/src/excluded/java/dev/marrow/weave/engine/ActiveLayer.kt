/*
 * Holds one generation's plan, target classes, bindings and earlier layers' drains as an immutable
 * value, and adding a drain builds a new layer rather than changing this one.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchGenerationPlan
import dev.marrow.weave.bootstrap.PatchBootstrap

/** One generation with its targets, bindings and predecessor drains. */
internal class ActiveLayer(
    val plan: PatchGenerationPlan,
    targets: Set<Class<*>>,
    val bindings: PatchBootstrap.LayerGeneration,
    predecessorDrains: List<PatchBootstrap.Drain>,
) {
    val targets: Set<Class<*>> = java.util.Set.copyOf(targets)

    val predecessorDrains: List<PatchBootstrap.Drain> = java.util.List.copyOf(predecessorDrains)

    fun withPredecessorDrain(drain: PatchBootstrap.Drain): ActiveLayer {
        // Drains are compared by identity, so adding one already present returns this same
        // instance.
        if (predecessorDrains.any { it === drain }) return this
        return ActiveLayer(plan, targets, bindings, predecessorDrains + drain)
    }
}
