package dev.marrow.weave.engine.sites

import dev.marrow.weave.PlanBuild
import dev.marrow.weave.PlanOwner

/** The sites and access descriptions of one module, with its owner, build and class loader. */
class ModuleSites(
    val owner: PlanOwner,
    val build: PlanBuild,
    val sites: List<SiteDescription>,
    val access: List<AccessDescription>,
    val loader: ClassLoader?,
)
