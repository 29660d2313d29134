package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.fabric.internal.live.ClientLiveLane
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.UniqueStateBinder
import dev.marrow.weave.engine.PatchRuntime
import java.net.URLClassLoader

/** Runtime resources retained by one active isolated Modulo instance. */
internal class ProfileBacking(
    val profileScope: RuntimeScope,
    val loaders: List<URLClassLoader>,
    val cacheLeases: List<AutoCloseable>,
    val patchAuthority: PatchOperation.AuthorityScope?,
    val nativeLifecycle: NativeLifecycle,
    val stagedContent: StagedContent?,
    /** Unique-state bindings held by this profile. */
    val uniqueStates: List<UniqueStateBinder.Bound>,
    /** The client live lane held by this profile, if any. */
    val liveLane: ClientLiveLane?,
) {
    /**
     * Starts null and is mutable, so a deactivation result can be stored after construction; null
     * means none has been stored.
     */
    var patchDeactivation: PatchRuntime.DeactivationResult? = null
}
