/*
 * Orders layer inspections by authority, following the authority enum's declaration order, with
 * ties comparing as equal.
 */
package dev.marrow.weave.engine

private class LayerInspectionAuthorityComparator : java.util.Comparator<PatchRuntime.LayerInspection> {
   override fun compare(first: PatchRuntime.LayerInspection, second: PatchRuntime.LayerInspection): Int =
      compareValues(first.authority, second.authority)
}
