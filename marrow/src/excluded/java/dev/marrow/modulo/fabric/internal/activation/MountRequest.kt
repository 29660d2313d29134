package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedSlice
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.weave.PatchOperation

/**
 * Everything one accepted profile needs to mount.
 */
public data class MountRequest(
    public val offer: SyncProfileOffer,
    public val slices: List<CachedSlice>,
    public val content: CachedContent,
    /** The content staged for this mount, or `null` when none was staged. */
    public val stagedContent: StagedContent?,
    /** The slice cache leases this mount owns. */
    public val cacheLeases: List<AutoCloseable>,
    /** The profile scope this mount parents. */
    public val profileScope: RuntimeScope,
    /** The patch-authority scope for this profile. */
    public val authority: PatchOperation.AuthorityScope,
)
