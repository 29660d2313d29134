/*
 * Turns a content ledger into JSON text and reads that text back, rejecting anything that does not
 * match the expected shape. encode and its registry and entry helpers write object keys in
 * alphabetical order and sort map keys, so the same ledger always produces the same text. All of
 * them append into one StringBuilder through the field and string helpers. decode parses with
 * CanonicalJson, checks the exact key set and schema tag, then rebuilds registries and entries
 * through decodeRegistry and decodeEntry. Every number must be a non-negative Long, and counts
 * held as Int must also fit in 32 bits.
 */
package dev.marrow.modulo.engine.ledger

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.json.CanonicalJson
import dev.marrow.modulo.engine.DurableSpec
import java.util.Base64

internal object LedgerCodec {
    fun encode(ledger: ContentLedger): String = buildString {
        append('{')
        field("generation") { append(ledger.generation) }
        append(',')
        field("registries") {
            append('{')
            // Sorting by id makes the output independent of map iteration order. A comma goes
            // before every element except the first.
            ledger.registries.entries.sortedBy { it.key }.forEachIndexed { index, (id, registry) ->
                if (index > 0) append(',')
                string(id)
                append(':')
                encodeRegistry(this, registry)
            }
            append('}')
        }
        append(',')
        field("schema") { string("dev.marrow.modulo/content-ledger/v2") }
        append(',')
        field("stateWatermarks") {
            append('{')
            ledger.stateWatermarks.entries.sortedBy { it.key }.forEachIndexed { index, (id, watermark) ->
                if (index > 0) append(',')
                string(id)
                append(':').append(watermark)
            }
            append('}')
        }
        append('}')
    }

    fun decode(text: String): ContentLedger {
        val root = requireObject(CanonicalJson.parse(text), "document")
        requireKeys(root, setOf("generation", "registries", "schema", "stateWatermarks"))
        // requireKeys has already rejected missing or extra fields, so only the schema value
        // itself can differ here.
        require(root["schema"] == "dev.marrow.modulo/content-ledger/v2") { "Unknown ledger schema: ${root["schema"]}" }
        val registries = LinkedHashMap<String, LedgerRegistry>()
        requireObject(root["registries"], "registries").forEach { (id, value) ->
            registries[id] = decodeRegistry(requireObject(value, id))
        }
        val stateWatermarks = LinkedHashMap<String, Int>()
        requireObject(root["stateWatermarks"], "stateWatermarks").forEach { (id, value) ->
            stateWatermarks[id] = boundedInt(value, "stateWatermarks.$id")
        }
        return ContentLedger(
            generation = integer(root["generation"], "generation"),
            stateWatermarks = stateWatermarks,
            registries = registries,
        )
    }

    private fun encodeRegistry(out: StringBuilder, registry: LedgerRegistry) = with(out) {
        append('{')
        field("entries") {
            append('{')
            registry.entries.entries.sortedBy { it.key }.forEachIndexed { index, (key, entry) ->
                if (index > 0) append(',')
                string(key.value)
                append(':')
                encodeEntry(this, entry)
            }
            append('}')
        }
        append(',')
        field("nextId") { append(registry.nextId) }
        append(',')
        field("watermark") { append(registry.watermark) }
        append('}')
    }

    private fun encodeEntry(out: StringBuilder, entry: LedgerEntry) = with(out) {
        append('{')
        // The durable spec is stored as Base64 of DurableSpec.bytes, and decodeEntry reverses this
        // with DurableSpec.decode.
        field("durable") { string(Base64.getEncoder().encodeToString(DurableSpec.bytes(entry.durable))) }
        append(',')
        field("rawId") { append(entry.rawId) }
        // Both state fields are written only when stateIdBase is set, and stateCount must then be
        // non-null or requireNotNull throws. Their place between rawId and status keeps the keys
        // in alphabetical order.
        entry.stateIdBase?.let {
            append(',')
            field("stateCount") { append(requireNotNull(entry.stateCount)) }
            append(',')
            field("stateIdBase") { append(it) }
        }
        append(',')
        // Any status other than ACTIVE is written as tombstone.
        field("status") { string(if (entry.status == LedgerStatus.ACTIVE) "active" else "tombstone") }
        append('}')
    }

    private fun decodeRegistry(node: Map<String, Any?>): LedgerRegistry {
        requireKeys(node, setOf("entries", "nextId", "watermark"))
        val entries = LinkedHashMap<ContentKey, LedgerEntry>()
        requireObject(node["entries"], "entries").forEach { (id, value) ->
            entries[ContentKey(id)] = decodeEntry(requireObject(value, id))
        }
        return LedgerRegistry(
            watermark = boundedInt(node["watermark"], "watermark"),
            nextId = boundedInt(node["nextId"], "nextId"),
            entries = entries,
        )
    }

    private fun decodeEntry(entry: Map<String, Any?>): LedgerEntry {
        val allowed = setOf("durable", "rawId", "stateCount", "stateIdBase", "status")
        // Entries are checked only for unknown keys, not for an exact key set, so the optional
        // state fields may be absent. A missing status fails the when below, and a missing durable
        // or rawId fails its type check.
        for (field in entry.keys) require(field in allowed) { "Unknown ledger entry field $field" }
        val status = when (val status = entry["status"]) {
            "active" -> LedgerStatus.ACTIVE
            "tombstone" -> LedgerStatus.TOMBSTONE
            else -> throw IllegalArgumentException("Unknown ledger status $status")
        }
        val durable = DurableSpec.decode(Base64.getDecoder().decode(text(entry["durable"], "durable")))
        return LedgerEntry(
            rawId = boundedInt(entry["rawId"], "rawId"),
            status = status,
            durable = durable,
            stateIdBase = entry["stateIdBase"]?.let { boundedInt(it, "stateIdBase") },
            stateCount = entry["stateCount"]?.let { boundedInt(it, "stateCount") },
        )
    }

    private fun StringBuilder.field(name: String, value: StringBuilder.() -> Unit) {
        string(name); append(':'); value()
    }
    private fun StringBuilder.string(value: String) {
        append('"')
        for (c in value) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append("\\u").append("%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
    private fun requireObject(value: Any?, field: String): Map<String, Any?> {
        require(value is Map<*, *>) { "$field must be an object" }
        @Suppress("UNCHECKED_CAST") return value as Map<String, Any?>
    }
    /**
     * The key sets must be equal, so both a missing field and an extra field fail.
     */
    private fun requireKeys(node: Map<String, Any?>, expected: Set<String>) = require(node.keys == expected) {
        "Ledger fields ${node.keys} differ from $expected"
    }
    private fun integer(value: Any?, field: String): Long {
        // Any value that is not a Long, or that is negative, is rejected.
        require(value is Long && value >= 0) { "$field must be a canonical integer" }
        return value
    }
    private fun boundedInt(value: Any?, field: String): Int {
        val value = integer(value, field)
        require(value <= Int.MAX_VALUE) { "$field is outside the signed 32-bit range" }
        return value.toInt()
    }
    private fun text(value: Any?, field: String): String {
        require(value is String) { "$field must be a string" }
        return value
    }
}
