/*
 * Thread-safe holder for an immutable BlobSendWindowState. Each synchronized method replaces the
 * held state with the one the state class returns. reserve returns false and keeps the state when
 * the window is full.
 */
package dev.marrow.modulo.protocol.transfer

class BlobSendWindow(
    maximumWindow: Int,
    chunkCount: Int,
    startChunk: Int = 0,
) {
    private var state = BlobSendWindowState(maximumWindow, chunkCount, startChunk)

    @Synchronized
    fun reserve(chunkIndex: Int): Boolean = state.tryReserve(chunkIndex)?.let {
        state = it
        true
    } ?: false

    @Synchronized
    fun acknowledge(contiguousCount: Int, selectiveBitmap: ByteArray) {
        state = state.acknowledge(contiguousCount.toLong(), selectiveBitmap)
    }

    @Synchronized
    fun outstandingCount(): Int = state.outstandingCount

    @Synchronized
    fun cancel() {
        state = state.cancel()
    }
}
