/*
 * Wraps a DataType payload in an envelope made of a varint version prefix followed by the codec
 * bytes. Encoding builds the payload and then prepends type.version. Decoding reads the prefix
 * back and passes the rest to decodePayload. There, comparing versions selects the current codec,
 * a migration or an error. Both directions bound the payload by type.maximumEncodedBytes.
 */
package dev.marrow.modulo.common.content

import kotlin.jvm.JvmStatic

object DataEnvelopes {
  /**
   * A 32-bit varint carries seven bits per byte, so five bytes cover any Int.
   */
  private const val MAXIMUM_VERSION_VAR_INT_BYTES = 5

  @JvmStatic
  fun <T : Any> encode(type: DataType<T>, value: T): ByteArray {
    val payload = encodePayload(type, value)
    val versionOutput = ByteArrayBoundedOutput(MAXIMUM_VERSION_VAR_INT_BYTES)
    versionOutput.writeVarInt(type.version)
    val versionPrefix = versionOutput.toByteArray()
    val envelope = ByteArray(Math.addExact(versionPrefix.size, payload.size))
    versionPrefix.copyInto(envelope)
    payload.copyInto(envelope, versionPrefix.size)
    return envelope
  }

  @JvmStatic
  fun <T : Any> decode(type: DataType<T>, bytes: ByteArray): T {
    // This is computed in Long so that a type left at Int.MAX_VALUE does not overflow when five is
    // added.
    val maximumEnvelopeBytes = type.maximumEncodedBytes.toLong() + MAXIMUM_VERSION_VAR_INT_BYTES
    require(bytes.size <= maximumEnvelopeBytes) { "Encoded envelope exceeds $maximumEnvelopeBytes bytes" }
    val envelope = ByteArrayBoundedInput(bytes, allocationBudget = type.maximumEncodedBytes)
    val version = envelope.readVarInt()
    require(envelope.remaining <= type.maximumEncodedBytes) {
      "Encoded payload exceeds ${type.maximumEncodedBytes} bytes"
    }
    return decodePayload(type, version, envelope.readBytes(envelope.remaining))
  }

  @JvmStatic
  fun <T : Any> encodePayload(type: DataType<T>, value: T): ByteArray {
    val output = ByteArrayBoundedOutput(type.maximumEncodedBytes)
    type.codec.encode(value, output)
    return output.toByteArray()
  }

  @JvmStatic
  fun <T : Any> decodePayload(type: DataType<T>, version: Int, payload: ByteArray): T {
    require(version >= 1) { "Envelope version must be positive" }
    require(payload.size <= type.maximumEncodedBytes) {
      "Encoded payload exceeds ${type.maximumEncodedBytes} bytes"
    }
    // Codecs may reserve up to three times the payload size: a 100-byte limit gives a budget of
    // 300, capped at Int.MAX_VALUE.
    val allocationBudget = minOf(type.maximumEncodedBytes.toLong() * 3L, Int.MAX_VALUE.toLong()).toInt()
    val input = ByteArrayBoundedInput(payload, allocationBudget)
    val decoded = when (version) {
      type.version -> type.codec.decode(input)
      in Int.MIN_VALUE until type.version -> {
        type.migrations?.migrate(version, input)
          ?: error("${type.id} v$version has no migration to v${type.version}")
      }
      else -> error("${type.id} was written by a newer schema v$version")
    }
    // Unread trailing bytes fail the decode even when the codec returned a value.
    input.requireExhausted()
    return decoded
  }
}
