/*
 * Immutable snapshot of one blob entry's chunked send (chunk layout, send window, next chunk to
 * read, read operations and commit flag), advanced by making copies.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.transfer.BlobSendWindowState
import java.util.UUID

@ConsistentCopyVisibility
internal data class AuthorityTransfer internal constructor(
    val entryIndex: Int,
    val entry: SyncBlobEntry,
    val transferId: UUID,
    val chunkSize: Int,
    val chunkCount: Int,
    val startChunk: Int,
    internal val sendWindow: BlobSendWindowState,
    val nextChunkToRead: Int = startChunk,
    val readOperations: Map<OperationId, Int> = emptyMap(),
    val commitSent: Boolean = false,
) {
    /**
     * Read from the send window rather than stored, so it always matches whichever window a copy
     * holds.
     */
    val outstandingChunks: Int
        get() = sendWindow.outstandingCount
}
