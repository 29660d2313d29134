/*
 * Holds a sync commit status together with an optional diagnostic text, which is null unless
 * given.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.client.SyncCommitStatus

internal data class ClientCommitResult(
    val status: SyncCommitStatus,
    val diagnostic: String? = null
)
