package dev.marrow.modulo.protocol.internal.configuration

import java.util.UUID

/** Snapshot of one server/client live-play lineage. */
internal data class ActivePlayCounters(
    val sessionId: UUID,
    val expectedClientSequence: Long,
    val nextServerSequence: Long,
    val maximumFrameBytes: Int,
)
