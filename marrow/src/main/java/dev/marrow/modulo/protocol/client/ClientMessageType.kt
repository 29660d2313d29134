/*
 * Maps each MOD0 client message type to its u16 wire code and resolves incoming codes back to
 * types, failing on any code not listed.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException

/** MOD0 client message types keyed by their u16 wire code. */
enum class ClientMessageType(val code: Int) {
    TRUST_CHALLENGE(0x0001),
    TRUST_DECISION(0x0002),
    HELLO_REQUEST(0x0010),
    HELLO_RESPONSE(0x0011),
    PROFILE_OFFER(0x0020),
    PROFILE_INVENTORY(0x0021),
    PROFILE_PLAN(0x0022),
    BLOB_CHUNK(0x0030),
    BLOB_ACK(0x0031),
    BLOB_COMMIT(0x0032),
    BLOB_COMMIT_RESULT(0x0033),
    ACTIVATE_PROFILE(0x0040),
    ACTIVATE_RESULT(0x0041),
    CHANNEL_DATA(0x0080),
    CHANNEL_MESSAGE(0x0082),
    ERROR(0x00f0),
    CANCEL(0x00f1),
    KEEPALIVE(0x00f2);

    companion object {
        /**
         * Built once from every entry, so each lookup is a single map read.
         */
        private val BY_CODE = entries.associateBy(ClientMessageType::code)

        /**
         * Unknown codes raise BAD_FRAME, with the code shown as four hex digits, such as 0x00ff.
         */
        @JvmStatic
        fun fromCode(code: Int): ClientMessageType =
            BY_CODE[code]
                ?: throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "Unknown client message type 0x${code.toString(16).padStart(4, '0')}"
                )
    }
}
