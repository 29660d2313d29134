/*
 * Serializes a RegistryDelta to a bounded byte array and parses it back, checking every count,
 * flag and length against fixed limits while reading. encode writes a format major, the ledger
 * generation, registry watermarks sorted by key, the block and fluid state watermarks, and then
 * each section with its entries. decode reads the same fields in the same order and finally
 * requires the input to be exhausted. Each entry's payload is written into its own buffer and
 * length-prefixed, so decode parses it from a separate bounded reader that must also be fully
 * consumed. The payload shape is chosen by the section's registry kind and by whether the entry is
 * a tombstoned alias.
 */
package dev.marrow.modulo.content

import dev.marrow.modulo.content.spec.ContentSpecCodecs
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

/**
 * Deterministic binary codec for registry deltas.
 *
 * ### Shape
 *
 * State entries (blocks and fluids) carry their `state_id` block and the variant
 * schema. Native entries carry their key and target registry only. Tombstoned alias
 * entries carry their full spec.
 *
 * Unknown bytes fail closed: unknown format majors, unknown section registries,
 * entry flags with undefined bits set, oversized fields and trailing bytes all
 * throw [IllegalArgumentException].
 */
object RegistryDeltaCodec {

    /**
     * Byte cap passed to writeText and readText for every registry key, both in the watermark
     * table and in section headers.
     */
    private const val MAXIMUM_REGISTRY_KEY_BYTES = 256
    /**
     * 65536 bytes; bounds both the per-entry payload buffer in encodeEntry and the declared
     * payloadLength that decodeEntry accepts.
     */
    private const val MAXIMUM_PAYLOAD_BYTES = 1 shl 16

    fun encode(delta: RegistryDelta): ByteArray {
        // 4194304 bytes is 4 MiB, the same figure decode passes to wrapForCodec as its first
        // bound.
        val output = BoundedOutput(4194304)
        // Format major 1; decode rejects any other value.
        output.writeU16(1)
        output.writeU64Bits(delta.ledgerGeneration)
        // The count goes out as a single byte, while decode accepts at most 32 watermarks.
        output.writeU8(delta.registryWatermarks.size)
        // Sorting by key makes the bytes independent of the map's iteration order, so equal
        // watermark maps encode identically.
        for ((registryKey, watermark) in delta.registryWatermarks.entries.sortedBy { it.key }) {
            output.writeText(registryKey, MAXIMUM_REGISTRY_KEY_BYTES)
            output.writeU32(watermark)
        }
        output.writeU32(delta.blockStateWatermark)
        output.writeU32(delta.fluidStateWatermark)
        // Sections are written in list order, unlike watermarks; decode rejects a count above 16.
        output.writeU8(delta.sections.size)
        for (section in delta.sections) {
            output.writeText(section.kind.registryKey, MAXIMUM_REGISTRY_KEY_BYTES)
            // Entry count as U16; decode caps it at 16384 per section.
            output.writeU16(section.entries.size)
            for (entry in section.entries) {
                encodeEntry(section.kind, entry, output)
            }
        }
        return output.toByteArray()
    }

    fun decode(bytes: ByteArray): RegistryDelta {
        // The second figure, 12582912, is three times the first; decodeEntry uses the same
        // one-to-three ratio for each payload reader.
        val input = BoundedInput.wrapForCodec(bytes, 4194304, 12582912)
        val major = input.readU16()
        require(major == 1) { "Unknown registry-delta format major $major" }
        val ledgerGeneration = input.readU64Bits()
        val watermarkCount = input.readU8()
        require(watermarkCount <= 32) {
            "Delta declares $watermarkCount registry watermarks"
        }
        // LinkedHashMap keeps the wire order, which encode produced sorted by key.
        val watermarks = LinkedHashMap<String, Int>()
        repeat(watermarkCount) {
            val key = input.readText(MAXIMUM_REGISTRY_KEY_BYTES)
            // put returns the previous value, so a non-null result means the key already appeared
            // and the whole delta is rejected.
            require(watermarks.put(key, checkedInt(input.readU32(), "watermark")) == null) {
                "Delta repeats watermark for $key"
            }
        }
        val blockStateWatermark = checkedInt(input.readU32(), "blockStateWatermark")
        val fluidStateWatermark = checkedInt(input.readU32(), "fluidStateWatermark")
        val sectionCount = input.readU8()
        require(sectionCount <= 16) {
            "Delta declares $sectionCount sections"
        }
        val sections = ArrayList<RegistryDeltaSection>(sectionCount)
        repeat(sectionCount) {
            val registryKey = input.readText(MAXIMUM_REGISTRY_KEY_BYTES)
            // An unknown registry key throws instead of being skipped, because the entry layout
            // that follows depends on the kind.
            val kind = ContentRegistryKind.byRegistryKey(registryKey)
                ?: throw IllegalArgumentException("Unknown delta registry $registryKey")
            val entryCount = input.readU16()
            require(entryCount <= 16384) {
                "Section $registryKey declares $entryCount entries"
            }
            // Reserves 64 bytes per declared entry before allocating the list; at the 16384 cap
            // that is 1048576, well inside Int range.
            input.reserveDecodedAllocation(entryCount * 64)
            val entries = ArrayList<RegistryDeltaEntry>(entryCount)
            repeat(entryCount) { entries.add(decodeEntry(kind, input)) }
            sections.add(RegistryDeltaSection(kind, entries))
        }
        // Trailing bytes after the last section throw here.
        input.requireExhausted()
        return RegistryDelta(ledgerGeneration, watermarks, blockStateWatermark, fluidStateWatermark, sections)
    }

    /**
     * Entry layout: content key, U32 raw id, flag byte with bit 0 marking a tombstoned alias, U32
     * payload length, payload bytes, then a U32 state id base and U16 state count when present.
     */
    private fun encodeEntry(kind: ContentRegistryKind, entry: RegistryDeltaEntry, output: BoundedOutput) {
        ContentSpecCodecs.CONTENT_KEY.encode(entry.key, output)
        output.writeU32(entry.rawId)
        output.writeU8(if (entry.tombstoneAlias) 1 else 0)
        // The payload is built in its own buffer first so its length can be written ahead of it.
        val payload = BoundedOutput(MAXIMUM_PAYLOAD_BYTES)
        if (entry.tombstoneAlias) encodeAliasPayload(kind, entry.payload, payload)
        else encodeActivePayload(kind, entry.payload, payload)
        val payloadBytes = payload.toByteArray()
        output.writeU32(payloadBytes.size)
        output.writeRaw(payloadBytes)
        // State fields are written whenever stateIdBase is set, and stateCount must then be
        // non-null or requireNotNull throws.
        if (entry.stateIdBase != null) {
            output.writeU32(entry.stateIdBase)
            output.writeU16(requireNotNull(entry.stateCount))
        }
    }

    private fun decodeEntry(kind: ContentRegistryKind, input: BoundedInput): RegistryDeltaEntry {
        val key = ContentSpecCodecs.CONTENT_KEY.decode(input)
        val rawId = checkedInt(input.readU32(), "rawId")
        val flags = input.readU8()
        // Only bit 0 may be set; for example flags 3 has bit 1 set and is rejected.
        require(flags and 0b1111_1110 == 0) { "Unknown delta entry flags $flags on $key" }
        val payloadLength = checkedInt(input.readU32(), "payloadLength")
        require(payloadLength <= MAXIMUM_PAYLOAD_BYTES) { "Delta entry payload exceeds $MAXIMUM_PAYLOAD_BYTES bytes on $key" }
        // Reserves the payload length before reading it, in the same way decode reserves space for
        // each section's entry list.
        input.reserveDecodedAllocation(payloadLength)
        val payloadBytes = input.readBytes(payloadLength)
        // A separate reader confines the payload decoder to exactly payloadLength bytes, so it
        // cannot read into the state fields or the next entry.
        val payloadInput = BoundedInput.wrapForCodec(payloadBytes, MAXIMUM_PAYLOAD_BYTES, MAXIMUM_PAYLOAD_BYTES * 3)
        val tombstoneAlias = flags and 1 == 1
        val payload = if (tombstoneAlias) decodeAliasPayload(kind, payloadInput)
        else decodeActivePayload(kind, payloadInput)
        // A payload decoder that stops short leaves bytes behind, and the entry is rejected here.
        payloadInput.requireExhausted()
        // State fields are read for BLOCK and FLUID sections whether or not the alias flag is set.
        val hasStates = kind == ContentRegistryKind.BLOCK || kind == ContentRegistryKind.FLUID
        val stateIdBase = if (hasStates) checkedInt(input.readU32(), "stateIdBase") else null
        val stateCount = if (hasStates) input.readU16() else null
        return RegistryDeltaEntry(key, rawId, tombstoneAlias, payload, stateIdBase, stateCount)
    }

    /**
     * Active entries carry only a minimal payload for their kind; full specs appear only in the
     * alias encoder below.
     */
    private fun encodeActivePayload(kind: ContentRegistryKind, payload: DeltaPayload, output: BoundedOutput) {
        when (kind) {
            // These kinds write nothing; the cast only checks that the payload is Identity and
            // throws ClassCastException otherwise.
            ContentRegistryKind.ITEM, ContentRegistryKind.MENU, ContentRegistryKind.SOUND_EVENT,
            ContentRegistryKind.PARTICLE_TYPE, ContentRegistryKind.STATUS_EFFECT,
            ContentRegistryKind.ATTRIBUTE,
            -> payload as DeltaPayload.Identity
            ContentRegistryKind.BLOCK -> {
                payload as DeltaPayload.BlockSchema
                ContentSpecCodecs.STATE_SCHEMA.encode(payload.states, output)
            }
            ContentRegistryKind.FLUID -> {
                payload as DeltaPayload.FluidHalf
                // An active fluid entry carries only whether it is the flowing half.
                output.writeBool(payload.flowing)
            }
            ContentRegistryKind.BLOCK_ENTITY -> {
                payload as DeltaPayload.BlockEntity
                ContentSpecCodecs.CONTENT_KEY.encode(payload.blockKey, output)
                output.writeBool(payload.ticking)
            }
            ContentRegistryKind.ENTITY_TYPE -> {
                payload as DeltaPayload.EntityShape
                // Floats travel as their raw IEEE 754 bits, so every value, including NaN bit
                // patterns, round-trips exactly.
                output.writeInt(payload.width.toRawBits())
                output.writeInt(payload.height.toRawBits())
                output.writeByte(payload.clientTrackingRange)
            }
            ContentRegistryKind.DATA_COMPONENT -> {
                payload as DeltaPayload.DataComponent
                ContentSpecCodecs.DATA_COMPONENT.encode(payload.spec, output)
            }
            ContentRegistryKind.NATIVE -> {
                payload as DeltaPayload.Native
                ContentSpecCodecs.CONTENT_KEY.encode(payload.targetRegistry, output)
            }
        }
    }

    private fun decodeActivePayload(kind: ContentRegistryKind, input: BoundedInput): DeltaPayload =
        when (kind) {
            ContentRegistryKind.ITEM, ContentRegistryKind.MENU, ContentRegistryKind.SOUND_EVENT,
            ContentRegistryKind.PARTICLE_TYPE, ContentRegistryKind.STATUS_EFFECT,
            ContentRegistryKind.ATTRIBUTE,
            -> DeltaPayload.Identity
            ContentRegistryKind.BLOCK -> DeltaPayload.BlockSchema(ContentSpecCodecs.STATE_SCHEMA.decode(input))
            ContentRegistryKind.FLUID -> DeltaPayload.FluidHalf(input.readBool())
            ContentRegistryKind.BLOCK_ENTITY -> DeltaPayload.BlockEntity(
                ContentSpecCodecs.CONTENT_KEY.decode(input),
                input.readBool(),
            )
            ContentRegistryKind.ENTITY_TYPE -> {
                val width = Float.fromBits(input.readInt())
                val height = Float.fromBits(input.readInt())
                // The tracking range is read back unsigned, giving 0 to 255.
                DeltaPayload.EntityShape(width, height, input.readUnsignedByte())
            }
            ContentRegistryKind.DATA_COMPONENT -> DeltaPayload.DataComponent(ContentSpecCodecs.DATA_COMPONENT.decode(input))
            ContentRegistryKind.NATIVE -> DeltaPayload.Native(ContentSpecCodecs.CONTENT_KEY.decode(input))
        }

    /**
     * Tombstoned aliases carry the full spec of their kind; fluids append the flowing flag, and
     * block entities use the same shape as active ones.
     */
    private fun encodeAliasPayload(kind: ContentRegistryKind, payload: DeltaPayload, output: BoundedOutput) {
        when (kind) {
            ContentRegistryKind.ITEM -> ContentSpecCodecs.ITEM.encode((payload as DeltaPayload.Item).spec, output)
            ContentRegistryKind.MENU -> ContentSpecCodecs.MENU.encode((payload as DeltaPayload.Menu).spec, output)
            ContentRegistryKind.SOUND_EVENT -> ContentSpecCodecs.SOUND.encode((payload as DeltaPayload.Sound).spec, output)
            ContentRegistryKind.PARTICLE_TYPE -> ContentSpecCodecs.PARTICLE.encode((payload as DeltaPayload.Particle).spec, output)
            ContentRegistryKind.STATUS_EFFECT -> ContentSpecCodecs.STATUS_EFFECT.encode((payload as DeltaPayload.StatusEffect).spec, output)
            ContentRegistryKind.BLOCK -> ContentSpecCodecs.BLOCK.encode((payload as DeltaPayload.Block).spec, output)
            ContentRegistryKind.FLUID -> {
                payload as DeltaPayload.Fluid
                ContentSpecCodecs.FLUID.encode(payload.spec, output)
                output.writeBool(payload.flowing)
            }
            ContentRegistryKind.BLOCK_ENTITY -> {
                payload as DeltaPayload.BlockEntity
                ContentSpecCodecs.CONTENT_KEY.encode(payload.blockKey, output)
                output.writeBool(payload.ticking)
            }
            ContentRegistryKind.ENTITY_TYPE -> ContentSpecCodecs.ENTITY.encode((payload as DeltaPayload.Entity).spec, output)
            ContentRegistryKind.DATA_COMPONENT -> ContentSpecCodecs.DATA_COMPONENT.encode((payload as DeltaPayload.DataComponent).spec, output)
            // ATTRIBUTE and NATIVE have no alias form, so encoding one with the alias flag set
            // throws.
            ContentRegistryKind.ATTRIBUTE, ContentRegistryKind.NATIVE ->
                throw IllegalArgumentException("${kind.registryKey} entries never tombstone")
        }
    }

    private fun decodeAliasPayload(kind: ContentRegistryKind, input: BoundedInput): DeltaPayload =
        when (kind) {
            ContentRegistryKind.ITEM -> DeltaPayload.Item(ContentSpecCodecs.ITEM.decode(input))
            ContentRegistryKind.MENU -> DeltaPayload.Menu(ContentSpecCodecs.MENU.decode(input))
            ContentRegistryKind.SOUND_EVENT -> DeltaPayload.Sound(ContentSpecCodecs.SOUND.decode(input))
            ContentRegistryKind.PARTICLE_TYPE -> DeltaPayload.Particle(ContentSpecCodecs.PARTICLE.decode(input))
            ContentRegistryKind.STATUS_EFFECT -> DeltaPayload.StatusEffect(ContentSpecCodecs.STATUS_EFFECT.decode(input))
            ContentRegistryKind.BLOCK -> DeltaPayload.Block(ContentSpecCodecs.BLOCK.decode(input))
            ContentRegistryKind.FLUID -> DeltaPayload.Fluid(ContentSpecCodecs.FLUID.decode(input), input.readBool())
            ContentRegistryKind.BLOCK_ENTITY -> DeltaPayload.BlockEntity(
                ContentSpecCodecs.CONTENT_KEY.decode(input),
                input.readBool(),
            )
            ContentRegistryKind.ENTITY_TYPE -> DeltaPayload.Entity(ContentSpecCodecs.ENTITY.decode(input))
            ContentRegistryKind.DATA_COMPONENT -> DeltaPayload.DataComponent(ContentSpecCodecs.DATA_COMPONENT.decode(input))
            // Mirrors the encoder: a flagged ATTRIBUTE or NATIVE entry is rejected during decode.
            ContentRegistryKind.ATTRIBUTE, ContentRegistryKind.NATIVE ->
                throw IllegalArgumentException("${kind.registryKey} entries never tombstone")
        }

    /**
     * Narrows a U32 read to Int, rejecting values above Int.MAX_VALUE; for example 2147483648
     * throws while 2147483647 passes.
     */
    private fun checkedInt(value: Long, field: String): Int {
        require(value in 0..Int.MAX_VALUE.toLong()) { "$field is outside the signed 32-bit range" }
        return value.toInt()
    }
}
