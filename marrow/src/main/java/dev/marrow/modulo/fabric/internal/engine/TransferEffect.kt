package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import java.util.BitSet

/**
 * The effect runner's side of one planned blob transfer: the plan entry it belongs to, the open
 * cache session (null when the object was already complete in the cache, then [alreadyPresent]),
 * the first chunk this session receives and the blob's chunk count, and which chunks arrived in
 * this session, counted from [startChunk].
 */
internal class TransferEffect(
    val entryIndex: Int,
    val session: ContentAddressedCache.TransferSession?,
    val alreadyPresent: Boolean,
    val startChunk: Long,
    val chunkCount: Int,
) {
    val sessionReceived: BitSet = BitSet()
}
