package dev.marrow.weave.engine.sites

/** A site that could not be mounted, with the reason why. */
class BrokenSite(val description: SiteDescription, val reason: String) {
    val target get() = description.method
    val site get() = description.site
    val origin get() = description.origin
    /**
     * Reads as origin, then site, then the reason.
     */
    override fun toString() = "$origin: ${site} — $reason"
}
