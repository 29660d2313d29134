package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.SyncBlobEntry
import java.util.UUID

/** One post-offer read transfer. */
data class ClientTransfer(
    val entryIndex: Int,
    val entry: SyncBlobEntry,
    val transferId: UUID,
    val chunkSize: Int,
    val startChunk: Long,
)
