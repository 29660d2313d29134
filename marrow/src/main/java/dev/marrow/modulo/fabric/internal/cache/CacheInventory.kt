/*
 * Records an object's cache state with the indices of chunks received so far and an optional chunk
 * size.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.util.BitSet

internal data class CacheInventory(
    val state: CacheInventoryState,
    val receivedChunks: BitSet,
    val chunkBytes: Int? = null,
) {
    /**
     * The first missing index: bits {0,1,3} give 2, and an empty set gives 0.
     */
    val durableContiguousChunks: Int
        get() = receivedChunks.nextClearBit(0)
}
