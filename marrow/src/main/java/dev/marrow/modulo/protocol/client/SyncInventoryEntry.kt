/*
 * Describes one inventory entry and range-checks each field when constructed.
 */
package dev.marrow.modulo.protocol.client

data class SyncInventoryEntry(
    val entryIndex: Int,
    val chunkSize: Int,
    val durableContiguousChunks: Long,
) {
    init {
        require(entryIndex in 0..UShort.MAX_VALUE.toInt()) { "Inventory index is outside u16" }
        require(chunkSize in 1..24576) { "Inventory chunk size is outside its bound" }
        // The field is a Long because u32 values can exceed Int's maximum.
        require(durableContiguousChunks in 0..UInt.MAX_VALUE.toLong()) { "Inventory checkpoint is outside u32" }
    }
}
