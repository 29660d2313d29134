/*
 * Derives string keys for sites: the own id, plus resume and returning ids that share its method
 * prefix. It also classifies sites as entry or node kinds.
 */
package dev.marrow.weave.engine.sites

internal object SiteIds {
    fun of(site: SiteDescription): String = site.siteId

    fun resume(site: SiteDescription): String = "${site.method}#resume"

    fun returning(site: SiteDescription): String = "${site.method}#returning"

    fun isEntry(site: SiteDescription): Boolean = site.kind == SiteKind.METHOD

    fun isNode(site: SiteDescription): Boolean = when (site.kind) {
        SiteKind.FIELD_WRITE, SiteKind.LOCAL_WRITE, SiteKind.LOCAL_READ, SiteKind.CONDITION -> true
        else -> false
    }

    /**
     * True only when no site is an entry or delegation and every receiverSlot is non-negative. An
     * empty list gives true.
     */
    fun carriesReceiver(site: List<SiteDescription>): Boolean =
        site.none { isEntry(it) || it.kind == SiteKind.DELEGATION } && site.all { it.receiverSlot >= 0 }
}
