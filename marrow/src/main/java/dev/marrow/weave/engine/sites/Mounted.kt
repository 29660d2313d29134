package dev.marrow.weave.engine.sites

import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner

import java.time.Duration

/** A mounted module, owned by its [PlanOwner]; [close] withdraws it. */
interface Mounted {
    val owner: PlanOwner
    val build: PlanBuild

    /** The sites actually attached. */
    val installed: List<SiteDescription>

    /** Sites that failed to mount, each with its reason. */
    val broken: List<BrokenSite>

    /** The relocated sites. */
    val relocated: List<String>

    /** The sites that are not attached. */
    fun unattached(): List<SiteDescription>

    /** Unmounts the module, waiting at most [timeout]. */
    fun close(timeout: Duration)
}
