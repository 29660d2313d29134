package dev.marrow.modulo.engine.plan

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.engine.ContentRefusal
import dev.marrow.modulo.engine.DurableRegistries
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.KindOrder
import dev.marrow.modulo.engine.RegistryKind
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaEntry
import dev.marrow.modulo.engine.delta.RegistryDeltaSection
import dev.marrow.modulo.engine.ledger.ContentLedger
import dev.marrow.modulo.engine.ledger.LedgerEntry
import dev.marrow.modulo.engine.ledger.LedgerRegistry
import dev.marrow.modulo.engine.ledger.LedgerStatus

/**
 * Pure content planning: extracted definitions + persisted ledger + live
 * watermarks -> the next ledger and the registry delta. No registry mutation.
 *
 * Allocation starts at the live watermarks ([LiveWatermarks]).
 */
object ContentPlanner {

    fun plan(
        previous: ContentLedger?,
        extracted: Map<String, Map<ContentKey, ExtractedEntry>>,
        kinds: Collection<RegistryKind<*, *, *>>,
        watermarks: LiveWatermarks,
        confirmedSchemaLoss: Set<ContentKey> = emptySet(),
    ): ContentPlan {
        // State-map drift is checked first, before any registry is planned.
        previous?.let { validateStateWatermarks(it, watermarks) }

        val registryIds = linkedSetOf<String>()
        registryIds += extracted.keys
        previous?.registries?.keys?.let { registryIds += it }
        // Union of declared and persisted registries, so a registry whose content was all removed
        // is still planned and its entries become tombstones.
        val orderedRegistries = KindOrder.sortRegistries(registryIds, kinds)

        val ledgerRegistries = LinkedHashMap<String, LedgerRegistry>()
        val registryWatermarks = mutableMapOf<String, Int>()
        val sections = mutableListOf<RegistryDeltaSection>()

        val stateCursors = HashMap<String, Int>()
        val stateWatermarks = mutableMapOf<String, Int>()

        for (registryId in orderedRegistries) {
            val mods = extracted[registryId].orEmpty()
            val persisted = previous?.registries?.get(registryId)
            // A registry with nothing declared and nothing persisted is skipped, so it needs no
            // live size. Any other registry missing from the live sizes is refused.
            if (mods.isEmpty() && (persisted == null || persisted.entries.isEmpty())) continue
            val live = watermarks.registrySizes[registryId]
                ?: throw ContentRefusal.registryUnknown(registryId)

            // Non-durable registries never enter the next ledger, and their IDs start from the
            // live size on every plan.
            if (registryId !in DurableRegistries.IDS) {
                registryWatermarks[registryId] = live
                sections += bootScopedSections(registryId, mods, live)
                continue
            }
            val watermark = validatedWatermark(registryId, persisted, live)
            val assigned = assignIds(registryId, mods, persisted, watermark, confirmedSchemaLoss)
            // Stateful if anything declared has states, or if a persisted entry (copied by
            // assignIds) still holds a state range. A registry whose blocks all lost their states
            // therefore keeps allocating ranges.
            val stateful = registryId in DurableRegistries.STATE_REGISTRIES
                    && (mods.values.any { it.kind.hasStates } || assigned.values.any { it.stateIdBase != null })
            if (stateful) {
                // State IDs for this registry are handed out from the live state map size.
                val stateLive = watermarks.stateSizes[registryId]
                    ?: throw ContentRefusal.registryUnknown("$registryId states")
                stateWatermarks[registryId] = stateLive
            }
            val (ledgerRegistry, registrySections) =
                assemble(registryId, mods, assigned, watermark, stateful, stateCursors, stateWatermarks)
            ledgerRegistries[registryId] = ledgerRegistry
            registryWatermarks[registryId] = watermark
            sections += registrySections
        }

        // The first plan, with no previous ledger, produces generation 1.
        val generation = (previous?.generation ?: 0L) + 1L
        // Every live state-map size of a state registry is recorded, even for registries not
        // planned here. validateStateWatermarks checks these on the next plan.
        val ledger = ContentLedger(
            generation = generation,
            stateWatermarks = linkedMapOf<String, Int>().also { m ->
                DurableRegistries.STATE_REGISTRIES.sorted().forEach { id ->
                    watermarks.stateSizes[id]?.let { m[id] = it }
                }
            },
            registries = ledgerRegistries,
        )
        val delta = RegistryDelta(
            ledgerGeneration = generation,
            registryWatermarks = registryWatermarks,
            stateWatermarks = stateWatermarks,
            sections = sections,
        )
        return ContentPlan(ledger, delta)
    }

    /**
     * The persisted registry watermark must match the live registry size;
     * otherwise the ledger was written against another vanilla build.
     */
    private fun validatedWatermark(registryId: String, previous: LedgerRegistry?, live: Int): Int {
        // With no persisted registry, the live size is accepted as the watermark.
        if (previous != null && previous.watermark != live) {
            throw ContentRefusal(
                event = "content.watermark-drift",
                fields = linkedMapOf("registry" to registryId,
                    "expected" to previous.watermark.toString(), "actual" to live.toString()),
                remedy = "the ledger was written against a different vanilla build — " +
                    "restore content-ledger.json from backup or reinstall the previous server build",
            )
        }
        return live
    }

    /**
     * Every persisted state watermark must match the live state map size; state
     * maps the live server does not report are skipped.
     */
    private fun validateStateWatermarks(previous: ContentLedger, watermarks: LiveWatermarks) {
        for ((registryId, persisted) in previous.stateWatermarks) {
            // A state map the live server does not report is skipped rather than refused.
            val live = watermarks.stateSizes[registryId] ?: continue
            if (live != persisted) {
                throw ContentRefusal(
                    event = "content.watermark-drift",
                    fields = linkedMapOf("registry" to "$registryId states",
                        "expected" to persisted.toString(), "actual" to live.toString()),
                    remedy = "the ledger was written against a different vanilla build — " +
                        "restore content-ledger.json from backup or reinstall the previous server build",
                )
            }
        }
    }

    /**
     * Assigns a [LedgerEntry] to every declared entry and tombstone for every
     * ledger key now undeclared. IDs are never reused, so the next-ID cursor
     * only moves forward; a tombstoned entry's ID stays reserved.
     */
    private fun assignIds(
        registryId: String,
        mods: Map<ContentKey, ExtractedEntry>,
        previous: LedgerRegistry?,
        watermark: Int,
        confirmedSchemaLoss: Set<ContentKey>,
    ): LinkedHashMap<ContentKey, LedgerEntry> {
        val out = LinkedHashMap<ContentKey, LedgerEntry>()
        // A registry new to the ledger starts allocating at the watermark.
        var nextId = previous?.nextId ?: watermark
        // Persisted entries keep their rawId whether they stay active or become tombstones.
        // Entries are never dropped from the ledger.
        for ((key, entry) in previous?.entries.orEmpty()) {
            val declared = mods[key]
            if (declared == null) {
                out[key] = entry.copy(status = LedgerStatus.TOMBSTONE)
            } else {
                val spec = requireDurable(registryId, declared)
                validateReturningSchema(key, entry, spec, confirmedSchemaLoss)
                out[key] = entry.copy(status = LedgerStatus.ACTIVE, durable = spec)
            }
        }
        // Keys are sorted, so new IDs do not depend on extraction order. With nextId 105 and new
        // keys a and b, a gets 105 and b gets 106.
        for (key in mods.keys.sorted()) {
            if (key !in out) {
                out[key] = LedgerEntry(
                    rawId = nextId++,
                    status = LedgerStatus.ACTIVE,
                    durable = requireDurable(registryId, mods.getValue(key)),
                )
            }
        }
        return out
    }

    /**
     * A declaration on a durable registry must carry its durable spec; the
     * build is refused otherwise.
     */
    private fun requireDurable(registryId: String, entry: ExtractedEntry): DurableSpec {
        return entry.durable ?: throw ContentRefusal.invalid(
            entry.kind.id,
            "${entry.key} on the durable registry $registryId has no durable spec",
        )
    }

    /**
     * Finalises a durable registry: the next free raw ID and, on a state-bearing
     * registry, a contiguous state-ID range per entry, handed out from the state
     * watermark in ascending-rawId order. Entries are grouped into delta sections
     * by kind; tombstones form a section with a null kind, sorted last.
     */
    private fun assemble(
        registryId: String,
        mods: Map<ContentKey, ExtractedEntry>,
        assigned: LinkedHashMap<ContentKey, LedgerEntry>,
        watermark: Int,
        stateful: Boolean,
        cursors: MutableMap<String, Int>,
        stateWatermarks: Map<String, Int>,
    ): Pair<LedgerRegistry, List<RegistryDeltaSection>> {
        var nextId = watermark
        // The next free ID is the larger of the watermark and the highest rawId + 1. With
        // watermark 100 and rawIds 100, 101 and 105, it is 106.
        for (entry in assigned.values) if (entry.rawId >= nextId) nextId = entry.rawId + 1

        // State ranges are laid out in ascending rawId order, tombstones included. Ranges are
        // recomputed on every plan rather than read back from the ledger.
        val ordered = assigned.entries.sortedBy { it.value.rawId }
        val contentEntries = LinkedHashMap<ContentKey, LedgerEntry>()
        val sectionsByKind = linkedMapOf<String?, MutableList<RegistryDeltaEntry>>()
        for ((key, entry) in ordered) {
            var base: Int? = null
            var count: Int? = null
            if (stateful) {
                // Seeded from the live state size on first use, then advanced by each entry's
                // count. Ranges are contiguous: with a state watermark of 500 and counts 4 and 2,
                // the bases are 500 and 504.
                val cursor = cursors.getOrPut(registryId) { stateWatermarks.getValue(registryId) }
                base = cursor
                // A declared block uses its extracted state count; an undeclared
                // one falls back to the persisted count.
                count = mods[key]?.stateCount ?: entry.stateCount
                    ?: throw ContentRefusal.invalid("ledger", "$key in $registryId has no persisted state count")
                // A zero or negative count would give an entry an empty range and make the next
                // base overlap it.
                if (count < 1) {
                    throw ContentRefusal.invalid(mods[key]?.kind?.id ?: "ledger", "$key produced no states")
                }
                cursors[registryId] = cursor + count
            }
            val finalEntry = entry.copy(stateIdBase = base, stateCount = count)
            contentEntries[key] = finalEntry

            val declared = mods[key]
            // Only declared keys are ACTIVE after assignIds, so requireNotNull(declared) below
            // holds for every non-tombstone.
            val tombstone = finalEntry.status == LedgerStatus.TOMBSTONE
            val deltaEntry = RegistryDeltaEntry(
                key = key,
                rawId = finalEntry.rawId,
                tombstone = tombstone,
                durable = finalEntry.durable,
                extra = if (tombstone) RegistryDeltaEntry.EMPTY else requireNotNull(declared).extra,
                stateIdBase = base,
                stateCount = count,
            )
            // Tombstones carry no kind and are grouped under a null kind id.
            val kindId = if (tombstone) null else requireNotNull(declared).kind.id
            sectionsByKind.getOrPut(kindId) { mutableListOf() } += deltaEntry
        }

        // Sections are ordered by kind id with tombstones last. Entries within a section are
        // ordered by key, not by rawId.
        val sections = sectionsByKind.entries
            .sortedWith(compareBy(nullsLast()) { it.key })
            .map { (kindId, regEntries) ->
                RegistryDeltaSection(registryId, kindId, stateful, regEntries.sortedBy { it.key })
            }
        val ledgerRegistry = LedgerRegistry(watermark, nextId, contentEntries)
        return ledgerRegistry to sections
    }

    /**
     * Non-durable registries are not ledgered, so allocation there is plain and
     * scoped to the boot: declared entries get uncommitted IDs from the live
     * watermark in (kind id, key) order. Nothing of this is committed.
     */
    private fun bootScopedSections(
        registryId: String,
        mods: Map<ContentKey, ExtractedEntry>,
        live: Int,
    ): List<RegistryDeltaSection> {
        if (mods.isEmpty()) return emptyList()
        var nextId = live
        // IDs run on across kinds in kind-id order. With live 40, kind "a" with two entries gets
        // 40 and 41, and kind "b" then starts at 42.
        val byKind = mods.values.groupBy { it.kind.id }.toSortedMap()
        return byKind.map { (kindId, kindEntries) ->
            val regEntries = kindEntries.sortedBy { it.key }.map { entry ->
                RegistryDeltaEntry(entry.key, nextId++, false, null, entry.extra)
            }
            RegistryDeltaSection(registryId, kindId, false, regEntries)
        }
    }

    /**
     * A declared block's state schema vs the persisted one: when the declared
     * schema drops a persisted property or value, the build is refused unless
     * the loss was explicitly confirmed for this key.
     */
    private fun validateReturningSchema(
        key: ContentKey,
        persisted: LedgerEntry,
        declared: DurableSpec,
        confirmedSchemaLoss: Set<ContentKey>,
    ) {
        // A persisted entry with no block schema has nothing to lose.
        val persistedSchema = (persisted.durable as? DurableSpec.Block)?.spec?.states ?: return
        // A declared non-block spec counts as an empty schema, so every persisted property is
        // reported as removed.
        val declaredSchema = (declared as? DurableSpec.Block)?.spec?.states ?: StateSchema.EMPTY
        if (declaredSchema == persistedSchema) return
        val destructive = destructiveChanges(persistedSchema, declaredSchema)
        // Schemas that differ only by additions pass, as does a key confirmed by the operator.
        if (destructive.isEmpty() || key in confirmedSchemaLoss) return
        val fromTombstone = persisted.status == LedgerStatus.TOMBSTONE
        throw ContentRefusal(
            event = "content.schema-loss",
            fields = linkedMapOf("key" to key.value, "lost" to destructive.joinToString("; ")),
            remedy = "block $key ${if (fromTombstone) "returns from a tombstone" else "changes its state schema"} " +
                "destructively. Values stored under the removed names reset to defaults when a chunk " +
                "holding them is next saved — the loss is LAZY, so re-adding the removed property or " +
                "value BEFORE chunks churn recovers the stored values. To proceed anyway, confirm the " +
                "change for this key via the operator confirmation surface; to avoid it, restore the " +
                "previous schema, or restore content-ledger.json together with the world from backup.",
        )
    }

    /**
     * Which parts of the persisted schema the new one loses: a property gone, or
     * a value gone («added» never endangers anything).
     */
    private fun destructiveChanges(persisted: StateSchema, declared: StateSchema): List<String> {
        val byName = declared.properties.associateBy { it.name }
        val found = mutableListOf<String>()
        for (old in persisted.properties) {
            val new = byName[old.name]
            if (new == null) {
                found += "property '${old.name}' is removed"
                continue
            }
            // Values are matched by equality, so a renamed value counts as lost, while reordering
            // or adding values does not.
            val lostValues = old.values.filterNot { it in new.values }
            if (lostValues.isNotEmpty()) {
                found += "property '${old.name}' loses value(s) " + lostValues.joinToString(", ")
            }
        }
        return found
    }
}
