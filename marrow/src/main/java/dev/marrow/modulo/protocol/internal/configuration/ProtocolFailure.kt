/*
 * Records a failure's error code, diagnostic text and optional cause; TransactionState.fail stores
 * it.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.ProtocolErrorCode

internal data class ProtocolFailure(
    val code: ProtocolErrorCode,
    val diagnostic: String,
    val cause: String? = null,
)
