/*
 * One numbered piece of a channel message split into 1 to 65535 parts. Building it throws
 * IllegalArgumentException unless 0 <= chunkIndex < chunkCount, so a count of 3 allows indices 0,
 * 1 and 2.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId

data class ChannelMessagePart(
    val channel: NamespacedId,
    val messageId: Long,
    val chunkIndex: Int,
    val chunkCount: Int,
    val body: Binary,
) {
    init {
        require(chunkCount in 1..0xFFFF) { "chunkCount must be a positive u16" }
        require(chunkIndex in 0 until chunkCount) { "chunkIndex must be below chunkCount" }
    }
}
