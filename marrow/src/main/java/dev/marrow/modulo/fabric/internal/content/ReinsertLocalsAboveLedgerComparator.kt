/*
 * Ranks extracted client locals by original raw id, smallest first, exactly as
 * ReinsertAtOriginalRawIdsComparator does.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon.ExtractedClientLocal
import kotlin.comparisons.compareValues

/** Orders extracted client locals by originalRawId, ascending. */
internal class ReinsertLocalsAboveLedgerComparator : Comparator<ExtractedClientLocal> {
  /**
   * For ids 7 and 3 this returns a positive value, so 3 sorts first.
   */
  override fun compare(a: ExtractedClientLocal, b: ExtractedClientLocal): Int =
    compareValues(a.originalRawId, b.originalRawId)
}
