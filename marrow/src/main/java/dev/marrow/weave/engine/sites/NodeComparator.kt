/*
 * Orders lowerings by the node of their plan, using its natural ordering.
 */
package dev.marrow.weave.engine.sites

internal class NodeComparator : Comparator<SiteEmitter.Lowering> {
    override fun compare(a: SiteEmitter.Lowering, b: SiteEmitter.Lowering): Int = compareValues(a.plan.node, b.plan.node)
}
