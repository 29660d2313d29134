package dev.marrow.modulo.engine.delta

import dev.marrow.modulo.content.spec.ContentSpecCodecs
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

/**
 * Encodes a [RegistryDelta] into its `registry-delta` bytes and decodes them back.
 *
 * Each entry round-trips its content key, the raw `id`, the tombstone flag, the
 * declared [DurableSpec], the entry's opaque [RegistryDeltaEntry.extra] bytes, and,
 * in sections that carry states, the contiguous state span.
 */
object RegistryDeltaCodec {
    /**
     * Encode [delta] into its `registry-delta` bytes.
     *
     * Registry and state watermarks are written in ascending key order; sections and
     * their entries keep the order of the delta.
     *
     * @param delta the delta to encode.
     * @return the [FORMAT_MAJOR]-versioned byte sequence.
     */
    fun encode(delta: RegistryDelta): ByteArray {
        // The buffer is capped only at Int.MAX_VALUE, so encoding is bounded by the field widths
        // below rather than by a total size.
        val output = BoundedOutput(Int.MAX_VALUE)
        output.writeU16(FORMAT_MAJOR)
        output.writeU64Bits(delta.ledgerGeneration)
        output.writeU8(delta.registryWatermarks.size)
        // Sorting by key makes the bytes independent of the map's iteration order, so equal deltas
        // encode identically.
        for ((registry, watermark) in delta.registryWatermarks.entries.sortedBy { it.key }) {
            output.writeText(registry, MAX_TEXT_LENGTH)
            output.writeU32(watermark)
        }
        output.writeU8(delta.stateWatermarks.size)
        for ((registry, watermark) in delta.stateWatermarks.entries.sortedBy { it.key }) {
            output.writeText(registry, MAX_TEXT_LENGTH)
            output.writeU32(watermark)
        }
        output.writeU8(delta.sections.size)
        for (section in delta.sections) {
            output.writeText(section.registryId, MAX_TEXT_LENGTH)
            // A presence byte precedes the optional kind. Decode treats only the value 1 as
            // present.
            output.writeU8(if (section.kindId == null) 0 else 1)
            if (section.kindId != null) {
                output.writeText(section.kindId, MAX_TEXT_LENGTH)
            }
            output.writeU8(if (section.hasStates) 1 else 0)
            output.writeU16(section.entries.size)
            for (entry in section.entries) {
                encodeEntry(entry, output)
            }
        }
        return output.toByteArray()
    }

    /**
     * Decode `registry-delta` bytes back into a [RegistryDelta].
     *
     * @throws IllegalArgumentException for a [FORMAT_MAJOR] this build does not know,
     *   or for any structurally invalid field (the [RegistryDeltaEntry] constructor
     *   re-checks the state-span and tombstone invariants on the decoded bytes).
     * @return the reconstructed delta.
     */
    fun decode(bytes: ByteArray): RegistryDelta {
        val input = BoundedInput.wrapForCodec(bytes, bytes.size, Int.MAX_VALUE)
        val formatMajor = input.readU16()
        // The version is checked first because the layout of every later field depends on it.
        require(formatMajor == FORMAT_MAJOR) { "Unknown registry-delta format major $formatMajor" }
        val ledgerGeneration = input.readU64Bits()
        val registryWatermarks = readWatermarks(input, "registry")
        val stateWatermarks = readWatermarks(input, "state")
        val sectionCount = input.readU8()
        val sections = ArrayList<RegistryDeltaSection>(sectionCount)
        repeat(sectionCount) {
            val registryId = input.readText(MAX_TEXT_LENGTH)
            val kindId = if (input.readU8() == 1) input.readText(MAX_TEXT_LENGTH) else null
            val hasStates = input.readU8() == 1
            val entryCount = input.readU16()
            // Reserve an estimated 64 bytes per entry before allocating the list.
            input.reserveDecodedAllocation(entryCount * 64)
            val entries = ArrayList<RegistryDeltaEntry>(entryCount)
            repeat(entryCount) { entries.add(decodeEntry(hasStates, input)) }
            sections.add(RegistryDeltaSection(registryId, kindId, hasStates, entries))
        }
        // Trailing bytes after the last section are rejected rather than ignored.
        input.requireExhausted()
        return RegistryDelta(ledgerGeneration, registryWatermarks, stateWatermarks, sections)
    }

    private fun readWatermarks(input: BoundedInput, what: String): Map<String, Int> {
        val count = input.readU8()
        // LinkedHashMap keeps the wire order, which encode writes sorted by key.
        val watermarks = LinkedHashMap<String, Int>()
        repeat(count) {
            val registry = input.readText(MAX_TEXT_LENGTH)
            // put returns the earlier value, so a registry named twice fails instead of silently
            // keeping the last watermark.
            val previous = watermarks.put(registry, input.readU32().checkedInt("watermark"))
            require(previous == null) { "Delta repeats $what watermark for $registry" }
        }
        return watermarks
    }

    private fun encodeEntry(entry: RegistryDeltaEntry, output: BoundedOutput) {
        ContentSpecCodecs.CONTENT_KEY.encode(entry.key, output)
        output.writeU32(entry.rawId)
        var flags = 0
        if (entry.tombstone) flags = flags or FLAG_TOMBSTONE
        if (entry.durable != null) flags = flags or FLAG_DURABLE
        output.writeU8(flags)
        entry.durable?.let { spec ->
            val bytes = DurableSpec.bytes(spec)
            output.writeU32(bytes.size)
            output.writeRaw(bytes)
        }
        output.writeU32(entry.extra.size)
        output.writeRaw(entry.extra)
        // Decode reads this span according to the section's hasStates flag, not per entry, so an
        // entry carries a span exactly when its section has states.
        entry.stateIdBase?.let { base ->
            output.writeU32(base)
            // The entry's init guarantees stateCount is set whenever stateIdBase is, so this never
            // throws.
            output.writeU16(requireNotNull(entry.stateCount))
        }
    }

    /**
     * Fields are read in the order encodeEntry writes them: key, rawId, flags, durable, extra,
     * state span.
     */
    private fun decodeEntry(hasStates: Boolean, input: BoundedInput): RegistryDeltaEntry {
        val key = ContentSpecCodecs.CONTENT_KEY.decode(input)
        val rawId = input.readU32().checkedInt("rawId")
        val flags = input.readU8()
        // Rejecting unknown bits makes flags this build does not know fail loudly instead of being
        // dropped.
        require(flags and FLAGS_RESERVED == 0) { "Unknown delta entry flags $flags on $key" }
        val durable = if (flags and FLAG_DURABLE != 0) {
            val length = input.readU32().checkedInt("durableLength")
            // The declared length is reserved before readBytes allocates it, as with the entry
            // list.
            input.reserveDecodedAllocation(length)
            DurableSpec.decode(input.readBytes(length))
        } else {
            null
        }
        val extraLength = input.readU32().checkedInt("extraLength")
        input.reserveDecodedAllocation(extraLength)
        val extra = input.readBytes(extraLength)
        // Kotlin evaluates arguments in written order, so stateIdBase (U32) is read before
        // stateCount (U16), matching encode. Reordering these arguments would misread the span.
        return RegistryDeltaEntry(
            key = key,
            rawId = rawId,
            tombstone = flags and FLAG_TOMBSTONE != 0,
            durable = durable,
            extra = extra,
            stateIdBase = if (hasStates) input.readU32().checkedInt("stateIdBase") else null,
            stateCount = if (hasStates) input.readU16() else null,
        )
    }

    private fun Long.checkedInt(field: String): Int {
        // Unsigned 32-bit fields arrive as Long. A value above Int.MAX_VALUE, such as 2147483648,
        // is rejected rather than wrapped negative.
        require(this in 0..Int.MAX_VALUE) { "$field is outside the signed 32-bit range" }
        return toInt()
    }

    private const val FORMAT_MAJOR = 2
    private const val MAX_TEXT_LENGTH = 65535
    private const val FLAG_TOMBSTONE = 1
    private const val FLAG_DURABLE = 1 shl 1
    /**
     * This covers every bit except the tombstone and durable bits. A flags byte of 3 passes, while
     * 4 or higher sets a reserved bit and is rejected.
     */
    private val FLAGS_RESERVED = 1.inv() and FLAG_DURABLE.inv()
}
