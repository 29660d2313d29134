package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.kernel.io.AtomicFileReplace
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Bounded, versioned single-file store for envelope entries. Format 0: `"MDAT" magic, format byte, VarInt
 * entryCount, then per entry VarInt idLen, UTF-8 id, VarInt envelopeVersion, VarInt payloadLen, payload`.
 *
 * Entries are unique by id and canonically id-ordered. Reads and writes handle the whole file at once. The bounds
 * keep that safe: [maximumEntries] caps the entry count, ids are capped at [MAXIMUM_ID_BYTES], [maximumBytes] caps
 * the file and payload lengths, and loads check the file size before reading it. Unknown formats and magics are
 * typed failures.
 *
 * Every write is staged, fsynced, and published through [AtomicFileReplace], so the store file is either the old
 * one or the complete new one.
 */
class BoundedEnvelopeStore(
    private val path: Path,
    private val maximumBytes: Int,
    private val maximumEntries: Int,
) {
    class StoredEnvelope(val version: Int, val payload: ByteArray) {
        /**
         * The range matches the cap the reader applies to a stored version, so any version the
         * writer emits is one load accepts.
         */
        init { require(version in 1..UShort.MAX_VALUE.toInt()) { "Envelope version must be in 1..65535" } }
    }

    /** Size, modification time and file key of a store file. */
    data class StoreStamp(val size: Long, val modifiedNanos: Long, val fileKey: String?)

    /** The committed file's stamp, or null when nothing is committed. */
    fun stamp(): StoreStamp? = stampOf(path)

    /**
     * Null for a missing path or one that is not a regular file; any other I/O failure propagates
     * to the caller.
     */
    private fun stampOf(candidate: Path): StoreStamp? = try {
        val attributes = Files.readAttributes(candidate, BasicFileAttributes::class.java)
        if (!attributes.isRegularFile) {
            null
        } else {
            // The file key is null where the file system has none. Stamps compare by value, so
            // size, time and key must all match.
            StoreStamp(attributes.size(), attributes.lastModifiedTime().to(TimeUnit.NANOSECONDS), attributes.fileKey()?.toString())
        }
    } catch (_: NoSuchFileException) {
        null
    }

    /** Loads all committed entries, or null when the store file does not exist. Size is bounded before any read. */
    fun load(): Map<String, StoredEnvelope>? {
        if (!Files.isRegularFile(path)) return null
        val size = Files.size(path)
        // Six bytes is the smallest valid file: four magic, one format, one entry-count byte.
        // Checking the size first keeps an oversized file from being read into memory.
        if (size < HEADER_BYTES || size > maximumBytes) {
            throw InvalidEnvelopeStoreException("Store size $size is outside its bound: $path")
        }
        val bytes = Files.readAllBytes(path)
        val cursor = intArrayOf(0)
        if (bytes.readByte(cursor) != 'M'.code || bytes.readByte(cursor) != 'D'.code ||
            bytes.readByte(cursor) != 'A'.code || bytes.readByte(cursor) != 'T'.code) {
            throw InvalidEnvelopeStoreException("Store magic mismatch: $path")
        }
        val format = bytes.readByte(cursor)
        if (format != FORMAT) throw InvalidEnvelopeStoreException("Unknown store format $format: $path")
        // The count is bounded before it sizes the map below.
        val entryCount = bytes.readVarInt(cursor, maximumEntries)
        val entries = LinkedHashMap<String, StoredEnvelope>(entryCount * 2)
        var previousId: String? = null
        repeat(entryCount) {
            val idLength = bytes.readVarInt(cursor, MAXIMUM_ID_BYTES)
            if (cursor[0] + idLength > bytes.size) throw InvalidEnvelopeStoreException("Truncated store: $path")
            val id = String(bytes, cursor[0], idLength, Charsets.UTF_8)
            cursor[0] += idLength
            // writes always emit sorted, unique ids; the reader enforces the same canonical order it writes
            val previous = previousId
            // String comparison is the natural order toSortedMap uses on write. An equal id also
            // fails here, so duplicates are rejected.
            if (previous != null && previous >= id) {
                throw InvalidEnvelopeStoreException("Store ids are not canonical: $path")
            }
            previousId = id
            val envelopeVersion = bytes.readVarInt(cursor, UShort.MAX_VALUE.toInt())
            // A payload longer than the whole-file bound is refused before the truncation check.
            val payloadLength = bytes.readVarInt(cursor, maximumBytes)
            if (cursor[0] + payloadLength > bytes.size) throw InvalidEnvelopeStoreException("Truncated store: $path")
            entries[id] = StoredEnvelope(envelopeVersion, bytes.copyOfRange(cursor[0], cursor[0] + payloadLength))
            cursor[0] += payloadLength
        }
        // Every byte must belong to an entry, so bytes after the last entry fail the load.
        if (cursor[0] != bytes.size) throw InvalidEnvelopeStoreException("Store carries trailing bytes: $path")
        return entries
    }

    /**
     * Replaces the whole file with [entries], published atomically.
     * @throws IllegalArgumentException when the entries exceed the store's bounds
     */
    fun write(entries: Map<String, StoredEnvelope>): StoreStamp = writeChecked(entries, expected = null, guarded = false)

    /**
     * Like [write], but refuses when the committed file no longer matches [expected].
     * @throws ConflictingEnvelopeStoreException when the committed file changed since it was last read
     */
    fun writeExpecting(entries: Map<String, StoredEnvelope>, expected: StoreStamp?): StoreStamp =
        writeChecked(entries, expected, guarded = true)

    private fun writeChecked(
        entries: Map<String, StoredEnvelope>,
        expected: StoreStamp?,
        guarded: Boolean,
    ): StoreStamp {
        // The entry count is checked before any encoding work.
        require(entries.size <= maximumEntries) { "Store exceeds $maximumEntries entries: $path" }
        val buffer = ByteArrayOutputStream()
        buffer.write('M'.code); buffer.write('D'.code); buffer.write('A'.code); buffer.write('T'.code)
        buffer.write(FORMAT)
        // canonical id order: stable bytes for identical maps
        val ordered = entries.toSortedMap()
        buffer.writeVarInt(ordered.size)
        for ((id, envelope) in ordered) {
            val idBytes = id.toByteArray(Charsets.UTF_8)
            require(idBytes.size <= MAXIMUM_ID_BYTES) { "Store id exceeds $MAXIMUM_ID_BYTES bytes" }
            buffer.writeVarInt(idBytes.size); buffer.write(idBytes)
            buffer.writeVarInt(envelope.version)
            buffer.writeVarInt(envelope.payload.size); buffer.write(envelope.payload)
        }
        val bytes = buffer.toByteArray()
        // The whole-file bound also caps each payload length, matching the reader's per-payload
        // maximum.
        require(bytes.size <= maximumBytes) { "Store exceeds $maximumBytes bytes: $path" }
        Files.createDirectories(path.parent)
        // process-unique staging name
        val temporary = path.resolveSibling("${path.fileName}.${ProcessHandle.current().pid()}-${STAGING.incrementAndGet()}.tmp")
        var published = false
        try {
            // CREATE_NEW fails instead of truncating a file that already has this staging name.
            FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
                val source = ByteBuffer.wrap(bytes)
                while (source.hasRemaining()) channel.write(source)
                // Data and metadata reach disk before the file can be published.
                channel.force(true)
            }
            // Checked after staging, just before the replace. A null expected stamp means no
            // committed file is expected.
            if (guarded && stamp() != expected) {
                throw ConflictingEnvelopeStoreException(
                    "Store was replaced outside modulo since it was last read: $path",
                )
            }
            // the staged file becomes the committed file on replace, so its stamp is the committed one
            val produced = stampOf(temporary) ?: error("Staged store file vanished before its replace: $temporary")
            AtomicFileReplace.replace(temporary, path)
            published = true
            return produced
        } finally {
            // a failed write removes its staged file
            if (!published) {
                try {
                    // A failed delete is swallowed so it does not replace the exception that
                    // stopped the write.
                    Files.deleteIfExists(temporary)
                } catch (_: IOException) {
                }
            }
        }
    }

    private fun ByteArray.readByte(cursor: IntArray): Int {
        if (cursor[0] >= size) throw InvalidEnvelopeStoreException("Truncated store: $path")
        // Masking yields an unsigned byte, 0..255.
        return this[cursor[0]++].toInt() and 0xff
    }

    /**
     * Little-endian base-128: seven value bits per byte, high bit set while more bytes follow.
     * 0xAC 0x02 decodes to 44 + 2 × 128 = 300. At most five bytes are read, and the result is
     * never negative, so the maximum check covers every value.
     */
    private fun ByteArray.readVarInt(cursor: IntArray, maximum: Int): Int {
        var value = 0
        var shift = 0
        while (true) {
            val current = readByte(cursor)
            // at shift 28 only the low four bits still fit in an Int: reject overflow rather than wrap
            if (shift == 28 && current and 0x78 != 0) {
                throw InvalidEnvelopeStoreException("VarInt overflow: $path")
            }
            value = value or (current and 0x7f shl shift)
            if (current and 0x80 == 0) break
            shift += 7
            // A fifth byte with its continuation bit set is rejected.
            if (shift >= 35) throw InvalidEnvelopeStoreException("VarInt overflow: $path")
        }
        if (value > maximum) throw InvalidEnvelopeStoreException("Value $value exceeds $maximum: $path")
        return value
    }

    private fun ByteArrayOutputStream.writeVarInt(value: Int) {
        var remainder = value
        // Callers pass only sizes, counts and versions, all non-negative. 300 emits 0xAC then
        // 0x02.
        while (remainder >= 0x80) {
            write(remainder and 0x7f or 0x80)
            remainder = remainder ushr 7
        }
        write(remainder)
    }

    companion object {
        private const val FORMAT = 0
        private const val MAXIMUM_ID_BYTES = 256
        /**
         * The prefix plus the shortest entry-count VarInt.
         */
        private const val HEADER_BYTES = 6L
        private const val PREFIX_BYTES = 5 // magic + format

        /** Process-unique suffix for staging names. */
        private val STAGING = AtomicLong()

        /** Encoded size of this argument: what [write] of the same map will emit. */
        fun encodedSize(entries: Map<String, StoredEnvelope>): Int {
            // Map order does not change the size, so this equals the length write produces after
            // sorting. One entry with id "a", version 1 and a 3-byte payload: 5 + 1 + (1 + 1) + 1
            // + (1 + 3) = 13.
            var size = PREFIX_BYTES + entries.size.varIntSize()
            for ((id, envelope) in entries) {
                val idLength = id.toByteArray(Charsets.UTF_8).size
                size += idLength.varIntSize() + idLength
                size += envelope.version.varIntSize()
                size += envelope.payload.size.varIntSize() + envelope.payload.size
            }
            return size
        }

        /** Encoded bytes of the prefix plus the entry-count VarInt: the fixed part of the bound. */
        fun headerSize(entryCount: Int) = PREFIX_BYTES + entryCount.varIntSize()

        /** Encoded bytes of one entry, exactly as [write] emits it. */
        fun entrySize(id: String, envelope: StoredEnvelope): Int {
            // headerSize plus the entrySize of every entry equals encodedSize.
            val idLength = id.toByteArray(Charsets.UTF_8).size
            return idLength.varIntSize() + idLength +
                envelope.version.varIntSize() +
                envelope.payload.size.varIntSize() + envelope.payload.size
        }

        private fun Int.varIntSize(): Int {
            var value = this
            var bytes = 1
            // 127 needs one byte, 128 two, 16384 three.
            while (value >= 0x80) {
                bytes++
                value = value ushr 7
            }
            return bytes
        }
    }
}
