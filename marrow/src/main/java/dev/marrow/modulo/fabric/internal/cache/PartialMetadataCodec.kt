/*
 * Serializes PartialMetadata as four newline-terminated key=value lines in UTF-8, with the
 * received-chunk bitmap stored as unpadded URL-safe Base64. decode is the strict inverse. It
 * rejects malformed UTF-8, missing, extra or duplicate keys, an unknown version, and sizes or
 * bitmaps that do not fit the declared geometry. Most of these problems surface as
 * IllegalArgumentException from require or from number parsing.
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
    private val KEYS = setOf("version", "totalBytes", "chunkBytes", "received")

    fun encode(metadata: PartialMetadata): ByteArray {
        val received = Base64.getUrlEncoder()
            .withoutPadding()
            .encodeToString(metadata.received.toByteArray())
        return buildString {
            append("version=").append(VERSION).append('\n')
            append("totalBytes=").append(metadata.totalBytes).append('\n')
            append("chunkBytes=").append(metadata.chunkBytes).append('\n')
            append("received=").append(received).append('\n')
        }.toByteArray(StandardCharsets.UTF_8)
    }

    @Throws(IOException::class)
    fun decode(bytes: ByteArray, maximumChunkBytes: Int): PartialMetadata {
        val text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        val values = strictProperties(text)
        require(values.keys == KEYS && values["version"] == VERSION) {
            "Unsupported metadata"
        }
        val totalBytes = values.getValue("totalBytes").toLong()
        val chunkBytes = values.getValue("chunkBytes").toInt()
        val received = BitSet.valueOf(Base64.getUrlDecoder().decode(values.getValue("received")))
        require(totalBytes > 0L) { "Invalid partial total size" }
        require(chunkBytes in 1..maximumChunkBytes) { "Invalid partial chunk size" }
        // chunkCount is the ceiling of totalBytes / chunkBytes: 10000 bytes in 4096-byte chunks
        // gives (9999 / 4096) + 1 = 3. toIntExact throws when the count exceeds Int range.
        val chunkCount = Math.toIntExact(((totalBytes - 1L) / chunkBytes) + 1L)
        // BitSet.length is the highest set bit plus one, so any set bit at index chunkCount or
        // above is rejected, while trailing zero bytes in the bitmap pass.
        require(received.length() <= chunkCount) { "Partial bitmap exceeds its geometry" }
        return PartialMetadata(totalBytes, chunkBytes, received)
    }

    private fun strictProperties(text: String): Map<String, String> {
        // The one final newline is stripped before splitting, so any empty line, including a
        // doubled final newline, fails the separator check. A value may contain '=' because only
        // the first one splits.
        require(text.endsWith('\n')) { "Metadata lacks a final newline" }
        return buildMap {
            text.dropLast(1).split('\n').forEach { line ->
                val separator = line.indexOf('=')
                require(separator > 0) { "Malformed metadata" }
                val previous = put(line.substring(0, separator), line.substring(separator + 1))
                require(previous == null) { "Duplicate metadata key" }
            }
        }
    }
}
