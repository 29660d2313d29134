/*
 * Models the commands as a sealed set of immutable values covering frame sends, blob opening,
 * chunk reads and closing, deadline arming, disconnecting and completion. Because the interface is
 * sealed, a when over it can be exhaustive.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import java.util.UUID

internal sealed interface AuthorityCommand {
    data class Send(val frame: ClientFrame) : AuthorityCommand
    data class SendInitialChallenge(val frame: ClientFrame) : AuthorityCommand
    data object ResendInitialChallenge : AuthorityCommand
    data class OpenBlob(val operation: OperationId, val entryIndex: Int, val entry: SyncBlobEntry) : AuthorityCommand
    /**
     * The offset is a Long, so positions within an entry can pass the Int range, while each chunk
     * length stays an Int.
     */
    data class ReadChunk(
        val operation: OperationId,
        val transferId: UUID,
        val entryIndex: Int,
        val entry: SyncBlobEntry,
        val chunkIndex: Int,
        val offset: Long,
        val length: Int,
    ) : AuthorityCommand
    data class CloseBlob(val entryIndex: Int) : AuthorityCommand
    data class ArmDeadline(val token: DeadlineToken, val delayMillis: Long) : AuthorityCommand
    data class Disconnect(val diagnostic: String) : AuthorityCommand
    /**
     * Leaving active as null lets Complete carry only a terminal.
     */
    data class Complete(
        val terminal: ConfigurationTerminal,
        val active: ActivePlayCounters? = null,
    ) : AuthorityCommand
}
