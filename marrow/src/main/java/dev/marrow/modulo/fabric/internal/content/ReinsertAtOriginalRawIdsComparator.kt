/*
 * Sorts extracted client locals so that the lowest original raw id comes first.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon.ExtractedClientLocal
import kotlin.comparisons.compareValues

/** Orders extracted client locals by originalRawId, ascending. */
internal class ReinsertAtOriginalRawIdsComparator : Comparator<ExtractedClientLocal> {
  /**
   * For ids 3 and 7 this returns a negative value, which places 3 first; equal ids return zero.
   */
  override fun compare(a: ExtractedClientLocal, b: ExtractedClientLocal): Int =
    compareValues(a.originalRawId, b.originalRawId)
}
