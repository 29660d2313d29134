package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.validation.Utf8Text

/** Maps failures that entered the state machine to a local failure. */
internal fun protocolFailure(failure: Throwable): ProtocolFailure = when (failure) {
    is ProtocolException -> ProtocolFailure(failure.code, failure.message ?: failure.code.name)
    else -> ProtocolFailure(
        ProtocolErrorCode.IO_FAILED, failure.message ?: failure.javaClass.simpleName,
        failure.stackTraceToString(),
    )
}

@JvmName("protocolFailureOf")
internal fun Throwable.protocolFailure(): ProtocolFailure = protocolFailure(this)

/**
 * Keeps only a valid UTF-8 prefix of a diagnostic that fits within [maximumUtf8Bytes].
 *
 * Trimming here lets the failure path continue instead of failing on an oversized description.
 */
internal fun boundedSyncDiagnostic(value: String, maximumUtf8Bytes: Int): String {
    require(maximumUtf8Bytes >= 0) { "Diagnostic byte budget cannot be negative" }
    // Cap at 512 characters to bound the strict UTF-8 work below.
    var candidate = value.replace("\u0000", "").take(512)
    // Each failed check removes one code point, so the loop ends; e.g. "aé€" (6 bytes) with a
    // budget of 3 trims to "aé".
    while (candidate.isNotEmpty()) {
        try {
            Utf8Text.strictEncodedLength(candidate, maximumUtf8Bytes)
            return candidate
        } catch (_: ProtocolException) {
            // Drop a surrogate pair as a unit so the shorter candidate never ends in a lone high
            // surrogate, which strict encoding would reject.
            val removesPair = candidate.length >= 2 && candidate.last().isLowSurrogate() &&
                candidate[candidate.lastIndex - 1].isHighSurrogate()
            candidate = candidate.dropLast(if (removesPair) 2 else 1)
        }
    }
    // Reached when not even one code point fits, such as with a zero budget.
    return ""
}

/**
 * Whether [frame] repeats the initial trust challenge whose raw bytes were already accepted.
 */
internal fun TransactionState.isDuplicateInitialChallenge(
    raw: Binary,
    frame: ClientFrame,
    accepted: Binary?,
): Boolean = frame.sequence == 0L && frame.messageType == ClientMessageType.TRUST_CHALLENGE && accepted == raw
