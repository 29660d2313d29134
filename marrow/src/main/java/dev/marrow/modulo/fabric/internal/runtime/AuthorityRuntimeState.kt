/*
 * Immutable snapshot of the client's runtime, where each default is null or zero, so a no-argument
 * instance holds no engine, machine or active profile.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.engine.ClientConfigEngine
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.state.ConnectionStateMachine

internal data class AuthorityRuntimeState(
    val engine: ClientConfigEngine? = null,
    val machine: ConnectionStateMachine? = null,
    val activeFingerprint: Digest? = null,
    val activePackageCount: Int = 0,
    val profileGeneration: Long = 0L,
)
