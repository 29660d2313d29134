/*
 * Pairs a synthetic pack id with the path of its snapshot.
 */
package dev.marrow.modulo.fabric.internal.content

import java.nio.file.Path

internal data class PreparedFabricPack(
    val id: String,
    val snapshotPath: Path,
)
