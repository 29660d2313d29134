package dev.marrow.weave.engine.sites

/**
 * One access a mounted module needs. [AccessBinder] builds a handle from it, adapted to the [site] descriptor.
 */
public class AccessDescription(
    public val id: String,
    public val kind: AccessKind,
    public val owner: String,
    public val name: String,
    public val descriptor: String,
    public val site: String,
    public val dimensions: Int = 0, // NEW_ARRAY only: how many dimension sizes the site passes
    public val bridge: BridgeDescription? = null,
) {
    /**
     * Appears in WeaveMountException messages, so a failed bind names the id, kind and site.
     */
    override fun toString(): String = "$id: $kind $owner.$name$descriptor at $site"
}
