/*
 * Holds object size, chunk size and one bit per received chunk.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.util.BitSet

internal data class PartialMetadata(
    val totalBytes: Long,
    val chunkBytes: Int,
    val received: BitSet,
)
