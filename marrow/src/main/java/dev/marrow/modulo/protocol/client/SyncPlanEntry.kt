/*
 * Describes one planned transfer by entry index, chunk size and starting chunk, each range-checked
 * on construction.
 */
package dev.marrow.modulo.protocol.client

data class SyncPlanEntry(
    val entryIndex: Int,
    val chunkSize: Int,
    val startChunk: Long,
) {
    init {
        require(entryIndex in 0..UShort.MAX_VALUE.toInt()) { "Plan index is outside u16" }
        require(chunkSize in 1..24576) { "Plan chunk size is outside its bound" }
        // The field is a Long so it can hold u32 starts above Int's maximum.
        require(startChunk in 0..UInt.MAX_VALUE.toLong()) { "Plan start chunk is outside u32" }
    }
}
