/*
 * Turns a ledger into a compact JSON string and parses that string back into a ledger, checking
 * its shape strictly. Encoding appends text to one StringBuilder through the obj, field and string
 * helpers, writing keys in alphabetical order by hand. Spec values are encoded to bytes by their
 * codecs and stored as Base64 strings. Decoding parses through CanonicalJson with a bounded
 * profile, checks each object's key set, and rebuilds registries and entries. The SpecField table
 * gives both directions the same mapping from JSON name to codec and getter.
 */
package dev.marrow.modulo.content

import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.ContentSpecCodecs
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.StatePropertySpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.weave.json.CanonicalJson
import java.util.Base64

/**
 * Encodes a [ContentLedger] to (and from) canonical JSON.
 *
 * The encoder emits sorted keys, a fixed structure, and no whitespace, so two encodes of the
 * same ledger produce identical output. The decoder parses with a bounded canonical profile
 * and rejects unknown fields and schemas.
 */
object LedgerCodec {
    /**
     * Size limit passed to BoundedOutput when encoding one spec and to BoundedInput.wrapForCodec
     * when decoding one.
     */
    private const val SPEC_FIELD_BYTES = 64 * 1024
    private const val SPEC_FIELD_ALLOCATION_BYTES = 192 * 1024

    /**
     * Top-level keys are written in alphabetical order, and this is exactly the key set that
     * decode requires.
     */
    fun encode(ledger: ContentLedger): String = buildString {
        obj {
            field(this, "blockStateWatermark") { append(ledger.blockStateWatermark) }
            append(',')
            field(this, "fluidStateWatermark") { append(ledger.fluidStateWatermark) }
            append(',')
            field(this, "generation") { append(ledger.generation) }
            append(',')
            field(this, "registries") {
                obj {
                    // Sorting by the registry key string makes the output independent of the map's
                    // iteration order; the index check puts a comma before every entry except the
                    // first.
                    ledger.registries.entries.sortedBy { it.key.registryKey }.forEachIndexed { index, (kind, registry) ->
                        if (index > 0) append(',')
                        field(this, kind.registryKey) { encodeRegistry(this, registry) }
                    }
                }
            }
            append(',')
            // This is the only schema string that decode accepts.
            field(this, "schema") { string("dev.marrow.modulo/content-ledger/v1") }
        }
    }

    /**
     * Checks run in order: the root must be an object, it must have exactly the five keys, and the
     * schema must match before any registry is read. An unknown registry key throws instead of
     * being skipped.
     */
    fun decode(text: String): ContentLedger {
        val profile = CanonicalJson.Profile.ledger(65536, 16384, 4194304)
        val root = requireObject(CanonicalJson.parse(text, profile), "document")
        requireKeys(root, setOf("blockStateWatermark", "fluidStateWatermark", "generation", "registries", "schema"))
        require(root["schema"] == "dev.marrow.modulo/content-ledger/v1") { "Unknown ledger schema: ${root["schema"]}" }
        val registriesValue = requireObject(root["registries"], "registries")
        val registries = buildMap {
            registriesValue.forEach { (key, value) ->
                val kind = ContentRegistryKind.byRegistryKey(key) ?: throw IllegalArgumentException("Unknown ledger registry $key")
                put(kind, decodeRegistry(requireObject(value, key)))
            }
        }
        // The generation only has to be a non-negative Long, while the watermarks must also fit in
        // an Int.
        return ContentLedger(
            generation = integer(root["generation"], "generation"),
            blockStateWatermark = boundedInt(root["blockStateWatermark"], "blockStateWatermark"),
            fluidStateWatermark = boundedInt(root["fluidStateWatermark"], "fluidStateWatermark"),
            registries = registries,
        )
    }

    private fun encodeRegistry(out: StringBuilder, registry: LedgerRegistry) = out.obj {
        field(this, "entries") {
            obj {
                // Entries are sorted by ContentKey, and each key's value becomes the JSON field
                // name.
                registry.entries.entries.sortedBy { it.key }.forEachIndexed { index, (key, entry) ->
                    if (index > 0) append(',')
                    field(this, key.value) { encodeEntry(this, entry) }
                }
            }
        }
        append(',')
        field(this, "nextId") { append(registry.nextId) }
        append(',')
        field(this, "watermark") { append(registry.watermark) }
    }

    /**
     * Keys come out alphabetically: blockEntity, the four specs, rawId, stateCount, stateIdBase,
     * stateSchema, status. Each spec writes its own trailing comma, so absent specs leave no empty
     * slot before rawId.
     */
    private fun encodeEntry(out: StringBuilder, entry: LedgerEntry) = out.obj {
        field(this, "blockEntity") { append(entry.blockEntity) }
        append(',')
        SPEC_FIELDS.forEach { specField -> encodeSpecField(this, specField, entry) }
        field(this, "rawId") { append(entry.rawId) }
        // stateCount is written only alongside stateIdBase, and requireNotNull throws if a base
        // has no count. Decode reads the two fields independently.
        if (entry.stateIdBase != null) {
            append(',')
            field(this, "stateCount") { append(requireNotNull(entry.stateCount)) }
            append(',')
            field(this, "stateIdBase") { append(entry.stateIdBase) }
        }
        if (entry.stateSchema != null) {
            append(',')
            field(this, "stateSchema") {
                append('[')
                // Properties and their values are written in list order, not sorted, so decoding
                // gets back the same order.
                entry.stateSchema.properties.forEachIndexed { index, property ->
                    if (index > 0) append(',')
                    obj {
                        field(this, "name") { string(property.name) }
                        append(',')
                        field(this, "values") {
                            append('[')
                            property.values.forEachIndexed { valueIndex, value ->
                                if (valueIndex > 0) append(',')
                                string(value)
                            }
                            append(']')
                        }
                    }
                }
                append(']')
            }
        }
        append(',')
        // Any status other than ACTIVE is written as "tombstone".
        field(this, "status") { string(if (entry.status == LedgerStatus.ACTIVE) "active" else "tombstone") }
    }

    private fun decodeRegistry(node: Map<String, Any?>): LedgerRegistry {
        requireKeys(node, setOf("entries", "nextId", "watermark"))
        val entriesNode = requireObject(node["entries"], "entries")
        val entries = buildMap {
            entriesNode.forEach { (key, value) -> put(ContentKey(key), decodeEntry(requireObject(value, key))) }
        }
        return LedgerRegistry(
            watermark = boundedInt(node["watermark"], "watermark"),
            nextId = boundedInt(node["nextId"], "nextId"),
            entries = entries,
        )
    }

    private fun decodeEntry(node: Map<String, Any?>): LedgerEntry {
        val allowed = setOf("blockEntity", "blockSpec", "entitySpec", "fluidSpec", "itemSpec", "rawId", "stateCount", "stateIdBase", "stateSchema", "status")
        // An allowed set is used here instead of an exact set because the spec and state fields
        // are optional. A missing status reaches the else branch and throws.
        node.keys.forEach { require(it in allowed) { "Unknown ledger entry field $it" } }
        val status = when (val raw = node["status"]) {
            "active" -> LedgerStatus.ACTIVE
            "tombstone" -> LedgerStatus.TOMBSTONE
            else -> throw IllegalArgumentException("Unknown ledger status $raw")
        }
        val stateSchema = node["stateSchema"]?.let { schemaNode ->
            require(schemaNode is List<*>) { "stateSchema must be an array" }
            StateSchema(schemaNode.map { propertyNode ->
                val property = requireObject(propertyNode, "stateSchema property")
                requireKeys(property, setOf("name", "values"))
                val values = property["values"] as? List<*> ?: throw IllegalArgumentException("State property values must be an array")
                StatePropertySpec(
                    name = text(property["name"], "state property name"),
                    values = values.map { text(it, "state property value") },
                )
            })
        }
        return LedgerEntry(
            rawId = boundedInt(node["rawId"], "rawId"),
            status = status,
            stateSchema = stateSchema,
            blockEntity = node["blockEntity"] == true,
            stateIdBase = node["stateIdBase"]?.let { boundedInt(it, "stateIdBase") },
            stateCount = node["stateCount"]?.let { boundedInt(it, "stateCount") },
            blockSpec = decodeSpecField(node, BLOCK_SPEC_FIELD),
            fluidSpec = decodeSpecField(node, FLUID_SPEC_FIELD),
            entitySpec = decodeSpecField(node, ENTITY_SPEC_FIELD),
            itemSpec = decodeSpecField(node, ITEM_SPEC_FIELD),
        )
    }

    /**
     * Ties a JSON field name to the codec and getter for one spec type; the shared T makes the
     * getter's result match what the codec encodes.
     */
    private class SpecField<T : Any>(
        val name: String,
        val codec: Codec<T>,
        val value: (LedgerEntry) -> T?,
    )

    private val BLOCK_SPEC_FIELD = SpecField("blockSpec", ContentSpecCodecs.BLOCK, LedgerEntry::blockSpec)
    private val FLUID_SPEC_FIELD = SpecField("fluidSpec", ContentSpecCodecs.FLUID, LedgerEntry::fluidSpec)
    private val ENTITY_SPEC_FIELD = SpecField("entitySpec", ContentSpecCodecs.ENTITY, LedgerEntry::entitySpec)
    private val ITEM_SPEC_FIELD = SpecField("itemSpec", ContentSpecCodecs.ITEM, LedgerEntry::itemSpec)
    /**
     * List order block, entity, fluid, item is alphabetical by name and sets the output key order.
     * It is not the order the constants are declared in.
     */
    private val SPEC_FIELDS = listOf(BLOCK_SPEC_FIELD, ENTITY_SPEC_FIELD, FLUID_SPEC_FIELD, ITEM_SPEC_FIELD)

    private fun <T : Any> encodeSpecField(out: StringBuilder, specField: SpecField<T>, entry: LedgerEntry) {
        /**
         * A null spec writes nothing at all, not even its comma.
         */
        val spec = specField.value(entry) ?: return
        field(out, specField.name) {
            val output = BoundedOutput(SPEC_FIELD_BYTES)
            specField.codec.encode(spec, output)
            string(Base64.getEncoder().encodeToString(output.toByteArray()))
        }
        out.append(',')
    }

    private fun <T : Any> decodeSpecField(node: Map<String, Any?>, specField: SpecField<T>): T? {
        val encoded = node[specField.name] ?: return null
        // java.util.Base64 throws IllegalArgumentException on malformed input, before the bounded
        // reader is built.
        val input = BoundedInput.wrapForCodec(
            Base64.getDecoder().decode(text(encoded, specField.name)),
            SPEC_FIELD_BYTES,
            SPEC_FIELD_ALLOCATION_BYTES,
        )
        val decoded = specField.codec.decode(input)
        // Rejects bytes left over after one decoded value, so each Base64 string must hold exactly
        // one spec.
        input.requireExhausted()
        return decoded
    }

    private inline fun StringBuilder.obj(body: StringBuilder.() -> Unit) {
        append('{')
        body()
        append('}')
    }

    /**
     * Writes the quoted name, a colon, then runs value on the same builder. Commas between fields
     * are left to the caller.
     */
    private inline fun field(out: StringBuilder, name: String, value: StringBuilder.() -> Unit) {
        out.string(name)
        out.append(':')
        out.value()
    }

    private fun StringBuilder.string(value: String) {
        append('"')
        value.forEach { character ->
            when (character) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                else -> if (character.code < 0x20) append("\\u%04x".format(character.code)) else append(character)
            }
        }
        append('"')
    }

    private fun requireObject(value: Any?, field: String): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: throw IllegalArgumentException("$field must be an object")
    }

    /**
     * Set equality means both a missing key and an extra key fail.
     */
    private fun requireKeys(node: Map<String, Any?>, expected: Set<String>) =
        require(node.keys == expected) { "Ledger fields ${node.keys} differ from $expected" }

    /**
     * Only a parsed value of type Long that is zero or more passes; a negative Long or any other
     * type throws.
     */
    private fun integer(value: Any?, field: String): Long =
        (value as? Long)?.takeIf { it >= 0 } ?: throw IllegalArgumentException("$field must be a canonical integer")

    private fun boundedInt(value: Any?, field: String): Int {
        val parsed = integer(value, field)
        // For example 2147483647 passes, while 2147483648 is rejected here instead of wrapping
        // negative in toInt.
        require(parsed <= Int.MAX_VALUE.toLong()) { "$field is outside the signed 32-bit range" }
        return parsed.toInt()
    }

    private fun text(value: Any?, field: String): String =
        value as? String ?: throw IllegalArgumentException("$field must be a string")
}
