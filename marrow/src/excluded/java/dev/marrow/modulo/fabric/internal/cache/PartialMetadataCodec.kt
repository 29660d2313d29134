/*
 * Converts partial-download metadata to a four-line UTF-8 key=value text and parses it back under
 * bounds supplied by the caller. The metadata is the total size, the chunk size and a bitmap of
 * received chunks. encode writes the keys in a fixed order, stores the bitmap as unpadded URL-safe
 * Base64 and rejects output over the byte limit. decode checks the raw size, decodes UTF-8
 * strictly and splits lines through strictProperties. It then requires the exact key set and
 * version and checks the chunk geometry before building the record.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.BitSet

internal object PartialMetadataCodec {
    private const val VERSION = "0"
    /**
     * decode compares against this as a set, so line order is free but no key may be missing or
     * extra.
     */
    private val KEYS = setOf("version", "totalBytes", "chunkBytes", "received")

    fun encode(metadata: PartialMetadata, maximumMetadataBytes: Int): ByteArray {
        require(maximumMetadataBytes > 0) { "maximumMetadataBytes must be positive" }
        // BitSet.toByteArray is little-endian and drops trailing zero bytes, so an empty bitmap
        // encodes as an empty value.
        val encodedReceived =
            Base64.getUrlEncoder().withoutPadding().encodeToString(metadata.received.toByteArray())
        val text = buildString {
            append("version=").append(VERSION).append('\n')
            append("totalBytes=").append(metadata.totalBytes).append('\n')
            append("chunkBytes=").append(metadata.chunkBytes).append('\n')
            append("received=").append(encodedReceived).append('\n')
        }
        val encoded = text.toByteArray(StandardCharsets.UTF_8)
        // The limit is checked on the final UTF-8 bytes, after all four lines are built.
        require(encoded.size <= maximumMetadataBytes) { "Partial bitmap exceeds metadata bound" }
        return encoded
    }

    @Throws(IOException::class)
    fun decode(
        bytes: ByteArray,
        maximumMetadataBytes: Int,
        maximumObjectBytes: Long,
        maximumChunkBytes: Int,
        maximumChunks: Int,
    ): PartialMetadata {
        require(maximumMetadataBytes > 0) { "maximumMetadataBytes must be positive" }
        require(bytes.size in 1..maximumMetadataBytes) { "Partial metadata exceeds its bound" }
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced silently.
        val text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val values = strictProperties(text)
        require(values.keys == KEYS && values["version"] == VERSION) { "Unsupported metadata" }
        val totalBytes = values.getValue("totalBytes").toLong()
        val chunkBytes = values.getValue("chunkBytes").toInt()
        val received = BitSet.valueOf(Base64.getUrlDecoder().decode(values.getValue("received")))
        // Ceiling division; an overflowing sum throws instead of wrapping.
        val chunkCount = Math.addExact(totalBytes, chunkBytes - 1L) / chunkBytes

        require(totalBytes in 1..maximumObjectBytes) { "Invalid partial total size" }
        require(chunkBytes in 1..maximumChunkBytes) { "Invalid partial chunk size" }
        require(chunkCount in 1..maximumChunks.toLong()) { "Invalid partial chunk count" }
        // length() is the highest set bit plus one, so with 3 chunks only bits 0 to 2 may be set.
        require(received.length() <= chunkCount) { "Partial bitmap exceeds its geometry" }
        return PartialMetadata(totalBytes, chunkBytes, received)
    }

    private fun strictProperties(text: String): Map<String, String> {
        // dropLast removes this newline so split yields no trailing empty line, while any blank
        // line inside fails the separator check.
        require(text.endsWith('\n')) { "Metadata lacks a final newline" }
        val result = linkedMapOf<String, String>()
        for (line in text.dropLast(1).split('\n')) {
            val separator = line.indexOf('=')
            // Rejects lines with no '=' or an empty key; the value may itself contain '='.
            require(separator > 0) { "Malformed metadata" }
            val key = line.substring(0, separator)
            val value = line.substring(separator + 1)
            // putIfAbsent returns null only for a key's first occurrence.
            require(result.putIfAbsent(key, value) == null) { "Duplicate metadata key" }
        }
        return result
    }
}
