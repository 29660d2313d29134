/*
 * Frames a codec payload behind a varint schema-version prefix. encode runs the type's codec into
 * a size-bounded output and prepends the version. decode limits the envelope size, reads the
 * version and passes the remainder to decodePayload. decodePayload decodes current versions
 * directly, rejects newer ones and sends older ones to the type's migrations. In each case it then
 * requires that every byte was consumed.
 */
package dev.marrow.modulo.common.content

/**
 * Frames encoded values with their schema version as a varint prefix.
 */
object DataEnvelopes {
    private const val MAXIMUM_VERSION_VAR_INT_BYTES = 3

    @JvmStatic
    fun <T> encode(type: DataType<T>, value: T): ByteArray {
        val payload = encodePayload(type, value)
        // A three-byte output means encode fails if the version's varint needs more room.
        val versionOutput = ByteArrayBoundedOutput(MAXIMUM_VERSION_VAR_INT_BYTES)
        versionOutput.writeVarInt(type.version)
        val versionPrefix = versionOutput.toByteArray()
        // addExact throws on int overflow instead of wrapping to a bad array size.
        return ByteArray(Math.addExact(versionPrefix.size, payload.size)).also { envelope ->
            versionPrefix.copyInto(envelope)
            payload.copyInto(envelope, destinationOffset = versionPrefix.size)
        }
    }

    @JvmStatic
    fun <T> decode(type: DataType<T>, bytes: ByteArray): T {
        val maximumEnvelopeBytes = Math.addExact(type.maximumEncodedBytes, MAXIMUM_VERSION_VAR_INT_BYTES)
        require(bytes.size <= maximumEnvelopeBytes) { "Encoded envelope exceeds $maximumEnvelopeBytes bytes" }
        // The budget equals the payload maximum, so reading the whole remainder at 355 fits within
        // it.
        val envelope = ByteArrayBoundedInput(bytes, allocationBudget = type.maximumEncodedBytes)
        val version = envelope.readVarInt(maximum = 65535)
        require(envelope.remaining <= type.maximumEncodedBytes) {
            "Encoded payload exceeds ${type.maximumEncodedBytes} bytes"
        }
        return decodePayload(type, version, envelope.readBytes(envelope.remaining))
    }

    @JvmStatic
    fun <T> encodePayload(type: DataType<T>, value: T): ByteArray =
        ByteArrayBoundedOutput(type.maximumEncodedBytes).also { type.codec.encode(value, it) }.toByteArray()

    @JvmStatic
    fun <T> decodePayload(type: DataType<T>, version: Int, payload: ByteArray): T {
        // Reads during decoding may copy out up to three times the encoded maximum.
        val input = ByteArrayBoundedInput(payload, type.maximumEncodedBytes * 3)
        val value = when {
            version == type.version -> type.codec.decode(input)
            version > type.version -> error("${type.id} was written by a newer schema v$version")
            else -> {
                val migrations = checkNotNull(type.migrations) {
                    "${type.id} v$version has no migration to v${type.version}"
                }
                migrations.migrate(version, input)
            }
        }
        // Trailing bytes fail the decode even when the codec or migration returned a value.
        input.requireExhausted()
        return value
    }
}
