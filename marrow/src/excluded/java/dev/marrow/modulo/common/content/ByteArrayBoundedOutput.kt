/*
 * Builds an encoding in memory and refuses any write that would take the total past maximumBytes.
 * Integers go out big-endian and strings as a varint length followed by their UTF-8 bytes.
 * toByteArray returns everything written so far.
 */
package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.BoundedOutput

import java.io.ByteArrayOutputStream

class ByteArrayBoundedOutput(private val maximumBytes: Int) : BoundedOutput {
    private val buffer = ByteArrayOutputStream()

    override val remaining: Int get() = maximumBytes - buffer.size()

    private fun reserve(bytes: Int) {
        // The check runs before bytes are written, so a single rejected write adds nothing to the
        // buffer.
        require(buffer.size() + bytes <= maximumBytes) { "Encoded payload exceeds $maximumBytes bytes" }
    }

    override fun writeByte(value: Int) {
        reserve(1)
        buffer.write(value and 0xff)
    }

    override fun writeBytes(value: ByteArray) {
        reserve(value.size)
        buffer.write(value, 0, value.size)
    }

    override fun writeInt(value: Int) {
        reserve(Int.SIZE_BYTES)
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so a shift alone picks
        // out each byte, highest first.
        buffer.write(value ushr 24)
        buffer.write(value ushr 16)
        buffer.write(value ushr 8)
        buffer.write(value)
    }

    override fun writeLong(value: Long) {
        writeInt((value ushr 32).toInt())
        writeInt(value.toInt())
    }

    override fun writeUtf8(value: String, maximumBytes: Int) {
        val encoded = value.toByteArray(Charsets.UTF_8)
        // The limit applies to encoded bytes, not characters: "é" counts as 2.
        require(encoded.size <= maximumBytes) { "UTF-8 payload exceeds $maximumBytes bytes" }
        writeVarInt(encoded.size)
        reserve(encoded.size)
        buffer.write(encoded, 0, encoded.size)
    }

    fun toByteArray(): ByteArray = buffer.toByteArray()
}
