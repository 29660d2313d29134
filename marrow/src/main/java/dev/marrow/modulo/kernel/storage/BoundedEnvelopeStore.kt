package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.kernel.io.AtomicFileReplace
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Atomic whole-map persistence for small embedded-envelope stores, in a format owned here.
 *
 * Ids are canonical UTF-8 and strictly sorted; every VarInt is canonical and explicitly bounded
 * before allocation; trailing bytes are rejected. Replacement publishes a complete staged file.
 */
internal class BoundedEnvelopeStore(
    private val path: Path,
) {
    class StoredEnvelope(
        val version: Int,
        val payload: ByteArray,
    ) {
        init {
            require(version >= 1) { "Envelope version must be positive" }
        }
    }

    /** The on-disk identity of the store file, for optimistic concurrency (see [writeExpecting]). */
    data class StoreStamp(val size: Long, val modifiedNanos: Long, val fileKey: String?)

    /**
     * The current on-disk stamp, or null when no store exists yet. Handing the same value to
     * [writeExpecting] makes the write fail when the store was replaced since it was read.
     */
    fun stamp(): StoreStamp? = stampOf(path)

    /**
     * The full regular-file stamp at [candidate] — size, mtime, and fileKey together — or null when
     * nothing regular sits there. Shared by [stamp] and the staging check in [writeChecked], so a
     * freshly written staging file is stamped exactly as the live store would be.
     */
    private fun stampOf(candidate: Path): StoreStamp? = try {
        val attributes = Files.readAttributes(candidate, BasicFileAttributes::class.java)
        if (attributes.isRegularFile) {
            StoreStamp(
                size = attributes.size(),
                modifiedNanos = attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS),
                fileKey = attributes.fileKey()?.toString(),
            )
        } else {
            null
        }
    } catch (_: NoSuchFileException) {
        null
    }

    fun load(): Map<String, StoredEnvelope>? {
        if (!Files.isRegularFile(path)) return null
        val bytes = try {
            FileChannel.open(path, StandardOpenOption.READ).use { channel ->
                val size = channel.size()
                // The smallest valid file is 6 bytes: 4 magic, 1 format and a one-byte entry
                // count. Anything above Int.MAX_VALUE cannot fit in one array.
                if (size < HEADER_BYTES || size > Int.MAX_VALUE) {
                    throw InvalidEnvelopeStoreException("Store size $size is outside its bound: $path")
                }
                val array = ByteBuffer.allocate(size.toInt())
                while (array.hasRemaining()) {
                    if (channel.read(array) < 0) {
                        throw InvalidEnvelopeStoreException("Store was truncated while being read: $path")
                    }
                }
                // One more successful read after the buffer is full means the file grew past the
                // size read at open, so the bytes would not be one consistent snapshot.
                if (channel.read(ByteBuffer.allocate(1)) >= 0) {
                    throw InvalidEnvelopeStoreException("Store grew while being read: $path")
                }
                array.array()
            }
        } catch (_: NoSuchFileException) {
            // The file may vanish between the regular-file check and the open; that reads the same
            // as no store.
            return null
        }
        var offset = 0
        fun u8(): Int {
            if (offset >= bytes.size) throw InvalidEnvelopeStoreException("Truncated store: $path")
            return bytes[offset++].toInt() and 0xff
        }
        fun varInt(maximum: Int): Int {
            var result = 0
            var shift = 0
            while (true) {
                val value = u8()
                // The fifth byte may carry only three low bits; anything above would overflow or turn the Int negative.
                if (shift == 28 && (value and 0x78) != 0) {
                    throw InvalidEnvelopeStoreException("VarInt overflow: $path")
                }
                result = result or ((value and 0x7f) shl shift)
                if (value and 0x80 == 0) {
                    // A zero final byte after a continuation byte is padding. For example, 0x81
                    // 0x00 would encode 1, which the writer emits as 0x01, so such a value is
                    // rejected.
                    if (shift > 0 && value == 0) throw InvalidEnvelopeStoreException("Non-canonical VarInt: $path")
                    if (result > maximum) throw InvalidEnvelopeStoreException("Value $result exceeds $maximum: $path")
                    return result
                }
                shift += 7
                if (shift >= 35) throw InvalidEnvelopeStoreException("VarInt overflow: $path")
            }
        }

        // Magic bytes "MDAT".
        if (u8() != 0x4d || u8() != 0x44 || u8() != 0x41 || u8() != 0x54) {
            throw InvalidEnvelopeStoreException("Store magic mismatch: $path")
        }
        val format = u8()
        if (format != FORMAT) throw InvalidEnvelopeStoreException("Unknown store format $format: $path")
        // The count is first bounded by the remaining bytes, so a hostile count cannot drive the
        // loop before the sharper check below.
        val entryCount = varInt(bytes.size - offset)
        // Every entry needs at least three bytes: id length, version and payload length.
        if (entryCount > (bytes.size - offset) / 3) {
            throw InvalidEnvelopeStoreException("Entry count exceeds remaining store bytes: $path")
        }
        val map = LinkedHashMap<String, StoredEnvelope>()
        var previous: String? = null
        repeat(entryCount) {
            val idLength = varInt(bytes.size - offset)
            if (idLength > bytes.size - offset) throw InvalidEnvelopeStoreException("Truncated store: $path")
            val id = try {
                bytes.decodeToString(
                    startIndex = offset,
                    endIndex = offset + idLength,
                    throwOnInvalidSequence = true,
                )
            } catch (failure: CharacterCodingException) {
                throw InvalidEnvelopeStoreException("Invalid UTF-8 store id: $path", failure)
            }
            offset += idLength
            // String.compareTo order matches the writer's sortedBy, so a strictly increasing
            // sequence also rules out duplicate ids.
            if (previous != null && previous.compareTo(id) >= 0) {
                throw InvalidEnvelopeStoreException("Store ids are not canonical: $path")
            }
            previous = id
            val version = varInt(Int.MAX_VALUE)
            // A zero version is reported as a store error here; StoredEnvelope's init would
            // otherwise fail with IllegalArgumentException.
            if (version == 0) {
                throw InvalidEnvelopeStoreException("Store envelope version must be positive: $path")
            }
            val payloadLength = varInt(bytes.size - offset)
            if (payloadLength > bytes.size - offset) throw InvalidEnvelopeStoreException("Truncated store: $path")
            val payload = bytes.copyOfRange(offset, offset + payloadLength)
            map[id] = StoredEnvelope(version, payload)
            offset += payloadLength
        }
        if (offset != bytes.size) throw InvalidEnvelopeStoreException("Store carries trailing bytes: $path")
        return map
    }

    /** Writes unconditionally; for callers that deliberately supersede whatever is on disk. */
    fun write(entries: Map<String, StoredEnvelope>): StoreStamp = writeChecked(entries, null, checked = false)

    /**
     * Compare-and-swap: succeeds only while [expected] still describes the on-disk store, and
     * otherwise fails with [ConflictingEnvelopeStoreException] instead of overwriting it.
     */
    fun writeExpecting(
        entries: Map<String, StoredEnvelope>,
        expected: StoreStamp?,
    ): StoreStamp = writeChecked(entries, expected, checked = true)

    private fun writeChecked(
        entries: Map<String, StoredEnvelope>,
        expected: StoreStamp?,
        checked: Boolean,
    ): StoreStamp {
        val sorted = entries.entries.sortedBy { it.key }
        // Sizes are summed as Long so the bound is checked before allocating, not after an Int
        // overflow.
        var total = headerSize(sorted.size).toLong()
        val encodedIds = sorted.map { (id, envelope) ->
            val encodedId = encodeId(id)
            total += varIntSize(encodedId.size).toLong() +
                encodedId.size +
                varIntSize(envelope.version) +
                varIntSize(envelope.payload.size) +
                envelope.payload.size
            encodedId
        }
        require(total <= Int.MAX_VALUE) { "Store exceeds one file buffer: $path" }
        val buffer = ByteBuffer.allocate(total.toInt())
        buffer.put(0x4d.toByte()).put(0x44.toByte()).put(0x41.toByte()).put(0x54.toByte())
        buffer.put(FORMAT.toByte())
        buffer.writeVarInt(sorted.size)
        sorted.forEachIndexed { index, (_, envelope) ->
            val encodedId = encodedIds[index]
            buffer.writeVarInt(encodedId.size)
            buffer.put(encodedId)
            buffer.writeVarInt(envelope.version)
            buffer.writeVarInt(envelope.payload.size)
            buffer.put(envelope.payload)
        }
        // Payload arrays are mutable. If they change size between sizing and encoding, the buffer
        // is no longer filled exactly.
        check(!buffer.hasRemaining()) { "Store changed while being encoded: $path" }
        path.parent?.let(Files::createDirectories)
        // The per-write counter keeps concurrent writers from staging into the same file.
        val staging = path.resolveSibling(
            "${path.fileName}.${ProcessHandle.current().pid()}-${STAGING.incrementAndGet()}.tmp",
        )
        // This becomes true only once CREATE_NEW succeeded, so cleanup never deletes a file
        // another writer staged under the same name.
        var published = false
        try {
            FileChannel.open(
                staging,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { channel ->
                published = true
                buffer.flip()
                while (buffer.hasRemaining()) {
                    if (channel.write(buffer) <= 0) {
                        throw IOException("Store write made no progress: $staging")
                    }
                }
                // The staged bytes reach the device before the replace, so the live path never
                // points at an unflushed file.
                channel.force(true)
            }
            // The stamp is taken before the replace and returned for the caller's next
            // writeExpecting.
            val stagedStamp = checkNotNull(stampOf(staging)) {
                "Staged store file vanished before its replace: $staging"
            }
            // The conflict check runs after staging, right before the replace. A null expectation
            // requires that no store exists yet.
            if (checked && stamp() != expected) {
                // The staged copy never reaches the live path; the cleanup below removes it.
                throw ConflictingEnvelopeStoreException(
                    "Store was replaced outside modulo since it was last read: $path",
                )
            }
            AtomicFileReplace.replace(staging, path)
            // The staging path was consumed by the replace and is no longer this attempt's to
            // delete.
            published = false
            return stagedStamp
        } catch (failure: Throwable) {
            // Remove a staged file this attempt created; a failed delete is ignored so the
            // original failure propagates unchanged.
            if (published) {
                try {
                    Files.deleteIfExists(staging)
                } catch (_: IOException) {
                }
            }
            throw failure
        }
    }

    private fun ByteBuffer.writeVarInt(value: Int) {
        var remaining = value
        // Low seven bits go first, each with the continuation bit set. For example, 300 encodes as
        // 0xAC 0x02. Callers pass only sizes and versions of at least 1, never negative values.
        while (remaining >= 0x80) {
            put(((remaining and 0x7f) or 0x80).toByte())
            remaining = remaining ushr 7
        }
        put(remaining.toByte())
    }

    companion object {
        /** Per-write staging-file counter; only uniqueness matters, not order. */
        private val STAGING = AtomicLong()
        private const val FORMAT = 0
        /**
         * This is PREFIX_BYTES plus the one-byte minimum count VarInt.
         */
        private const val HEADER_BYTES = 6
        private const val PREFIX_BYTES = 5

        /** Exact bytes a file with [entryCount] entries commits before any entry: magic + format byte + count VarInt. */
        fun headerSize(entryCount: Int): Int = PREFIX_BYTES + varIntSize(entryCount)

        /** Exact bytes one entry adds to a file; always non-negative, so file size grows monotonically with the map. */
        fun entrySize(id: String, envelope: StoredEnvelope): Int {
            val encodedId = encodeId(id)
            val size = varIntSize(encodedId.size).toLong() +
                encodedId.size +
                varIntSize(envelope.version) +
                varIntSize(envelope.payload.size) +
                envelope.payload.size
            // An entry whose encoded size exceeds Int range fails with ArithmeticException instead
            // of wrapping.
            return Math.toIntExact(size)
        }

        /** The canonical UTF-8 id bytes; rejects strings whose encoding cannot be decoded back. */
        private fun encodeId(id: String): ByteArray = id.encodeToByteArray(throwOnInvalidSequence = true)

        /**
         * This matches writeVarInt: 127 takes 1 byte, 128 takes 2 and 300 takes 2.
         */
        private fun varIntSize(value: Int): Int {
            var remaining = value
            var size = 1
            while (remaining >= 0x80) {
                remaining = remaining ushr 7
                size++
            }
            return size
        }
    }
}
