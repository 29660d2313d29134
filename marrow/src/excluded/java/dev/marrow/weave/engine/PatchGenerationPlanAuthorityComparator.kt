/*
 * Orders generation plans by authority, following the authority enum's declaration order, with
 * ties comparing as equal.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchGenerationPlan

private class PatchGenerationPlanAuthorityComparator : java.util.Comparator<PatchGenerationPlan> {
   override fun compare(first: PatchGenerationPlan, second: PatchGenerationPlan): Int =
      compareValues(first.authority, second.authority)
}
