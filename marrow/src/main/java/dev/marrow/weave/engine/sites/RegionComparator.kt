/*
 * Orders lowerings by their region, using its natural ordering.
 */
package dev.marrow.weave.engine.sites

internal class RegionComparator : Comparator<SiteEmitter.Lowering> {
    override fun compare(a: SiteEmitter.Lowering, b: SiteEmitter.Lowering): Int = compareValues(a.region, b.region)
}
