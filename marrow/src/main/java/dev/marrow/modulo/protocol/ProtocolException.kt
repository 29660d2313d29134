/*
 * IllegalArgumentException carrying a ProtocolErrorCode, thrown for size and format violations.
 */
package dev.marrow.modulo.protocol

class ProtocolException @JvmOverloads constructor(
    val code: ProtocolErrorCode,
    message: String,
    cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
