/*
 * Records a dependency by package ID, version and build ID.
 */
package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId

data class ReleaseDependency(val packageId: PackageId, val version: String, val buildId: BuildId)
