package dev.marrow.modulo.content

import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.DataComponentSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.MenuSpec
import dev.marrow.modulo.content.spec.ParticleSpec
import dev.marrow.modulo.content.spec.SoundEventSpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.content.spec.StatusEffectSpec
import dev.marrow.modulo.content.spec.VoxelShapeSpec

/**
 * The content planner: assigns raw registry ids and state-id spans for
 * declared content. Everything it needs from the live process arrives as a
 * [VanillaWatermarks] snapshot.
 *
 * Assignment:
 *  1. Identity-match persisted entries against declarations by `key`.
 *  2. New keys get ids from the previous `nextId` (or the watermark on a
 *     fresh registry); they are never filled into a tombstoned hole.
 *  3. Missing keys become tombstones (a hole).
 *  4. Returning keys keep their id.
 *
 * Within a kind, new keys are assigned in sorted `key` order.
 */
object ContentPlanner {

    /**
     * Plans one reload.
     *
     * @param previous the persisted ledger, `null` on first ever startup.
     * @param declarations declarations grouped by owning package.
     * @param confirmedSchemaLoss block keys whose destructive state schema
     *   change the operator has confirmed.
     * @throws ContentPlanException on any fatal planning condition: a
     *   duplicate key, a watermark moved since the ledger was written, or a
     *   block whose state schema changed destructively without confirmation.
     */
    fun plan(
        previous: ContentLedger?,
        declarations: Map<PackageId, ContentDeclarations>,
        watermarks: VanillaWatermarks,
        confirmedSchemaLoss: Set<ContentKey> = emptySet(),
    ): ContentPlan {
        // Skipped on first startup, when there is no ledger to compare with.
        previous?.let { validateWatermarkStability(it, watermarks) }
        val declared = declaredEntries(declarations)
        val registries = LinkedHashMap<ContentRegistryKind, LedgerRegistry>()
        val sections = ArrayList<RegistryDeltaSection>()
        val nativeWatermarks = LinkedHashMap<String, Int>()
        // Cursors start at the live vanilla state watermarks and advance across every block and
        // fluid entry of this plan.
        val stateCursors = StateCursors(watermarks.blockStates, watermarks.fluidStates)

        // Kinds are walked in enum order; block and fluid state ids fill
        // from the shared cursors as each section is assembled.
        for (kind in ContentRegistryKind.entries) {
            val declaredForKind = declared[kind] ?: emptyMap()
            if (kind == ContentRegistryKind.NATIVE) {
                // Native and attribute entries are kept out of the ledger; their ids are reissued
                // from live watermarks on every plan.
                planNativeSection(declaredForKind, watermarks, nativeWatermarks)?.let { sections += it }
                continue
            }
            if (kind == ContentRegistryKind.ATTRIBUTE) {
                planAttributeSection(declaredForKind, watermarks, nativeWatermarks)?.let { sections += it }
                continue
            }

            val previousRegistry = previous?.registries?.get(kind)
            // A kind with only persisted entries is still planned, so those entries become
            // tombstones.
            if (declaredForKind.isEmpty() && (previousRegistry == null || previousRegistry.entries.isEmpty())) {
                continue
            }
            val watermark = validatedWatermark(kind, previousRegistry, watermarks)

            val assigned = assignIds(kind, declaredForKind, previousRegistry, watermark, confirmedSchemaLoss)
            if (assigned.isEmpty()) continue

            val (registry, section) = assembleSection(kind, declaredForKind, assigned, watermark, stateCursors)
            registries[kind] = registry
            sections += section
        }

        // Generation is 1 on first startup.
        val generation = (previous?.generation ?: 0L) + 1
        val ledger = ContentLedger(
            generation = generation,
            blockStateWatermark = watermarks.blockStates,
            fluidStateWatermark = watermarks.fluidStates,
            registries = registries,
        )
        val delta = RegistryDelta(
            ledgerGeneration = generation,
            registryWatermarks = registries.mapKeys { it.key.registryKey }
                .mapValues { it.value.watermark } + nativeWatermarks,
            blockStateWatermark = watermarks.blockStates,
            fluidStateWatermark = watermarks.fluidStates,
            // Fixed section order: the declared enum order.
            sections = sections.sortedBy { it.kind.ordinal },
        )
        return ContentPlan(ledger, delta)
    }

    /** Running state-id cursors for the spans of one plan. */
    private class StateCursors(var blockStates: Int, var fluidStates: Int)

    /** The persisted watermark must match the live one. */
    private fun validatedWatermark(
        kind: ContentRegistryKind,
        previousRegistry: LedgerRegistry?,
        watermarks: VanillaWatermarks,
    ): Int {
        /**
         * A missing watermark is fatal even for a fresh registry.
         */
        val watermark = watermarks.registrySizes[kind]
            ?: throw ContentPlanException("No vanilla watermark for ${kind.registryKey}")
        /**
         * A registry with no ledger entry accepts whatever the live watermark is.
         */
        if (previousRegistry != null && previousRegistry.watermark != watermark) {
            throw ContentPlanException(
                "Vanilla watermark for ${kind.registryKey} moved from " +
                    "${previousRegistry.watermark} to $watermark; the ledger was written against " +
                    "a different vanilla build — restore content-ledger.json from backup or " +
                    "reinstall the previous server build",
            )
        }
        return watermark
    }

    /**
     * Persisted entries first, keeping their ids: missing ones tombstone,
     * declared ones re-activate with the declaration's specs (falling back to
     * the persisted ones). New keys (sorted) follow, filled contiguously from
     * the previous `nextId`, or the watermark for a fresh registry.
     */
    private fun assignIds(
        kind: ContentRegistryKind,
        declaredForKind: Map<ContentKey, ContentDeclaration>,
        previousRegistry: LedgerRegistry?,
        watermark: Int,
        confirmedSchemaLoss: Set<ContentKey>,
    ): LinkedHashMap<ContentKey, LedgerEntry> {
        val assigned = LinkedHashMap<ContentKey, LedgerEntry>()
        // Seeding from the previous nextId means a tombstoned hole is never reissued: with
        // watermark 100, entries 100..104 and 102 tombstoned, the next new key still gets 105.
        var nextId = previousRegistry?.nextId ?: watermark
        previousRegistry?.entries?.forEach { (key, entry) ->
            val declaration = declaredForKind[key]
            if (declaration == null) {
                // A tombstone keeps its raw id and persisted specs, so a key declared again later
                // returns under the same id.
                assigned[key] = entry.copy(status = LedgerStatus.TOMBSTONE)
            } else {
                // This runs before reactivation, so a key coming back from a tombstone is checked
                // against its last persisted schema as well.
                validateReturningSchema(kind, key, entry, declaration, confirmedSchemaLoss)
                assigned[key] = entry.copy(
                    status = LedgerStatus.ACTIVE,
                    stateSchema = if (kind == ContentRegistryKind.BLOCK) declaration.stateSchema else declaration.stateSchema ?: entry.stateSchema,
                    blockEntity = declaration.blockEntity,
                    blockSpec = declaration.blockSpec ?: entry.blockSpec,
                    fluidSpec = declaration.fluidSpec ?: entry.fluidSpec,
                    entitySpec = declaration.entitySpec ?: entry.entitySpec,
                    itemSpec = declaration.itemSpec ?: entry.itemSpec,
                )
            }
        }
        // Sorting makes new ids independent of map order: with nextId 105, new keys a:z and a:b
        // get a:b=105, a:z=106.
        for (key in declaredForKind.keys.sorted()) {
            // Persisted keys were placed above and must keep their ids.
            if (key in assigned) continue
            val declaration = declaredForKind.getValue(key)
            assigned[key] = LedgerEntry(
                rawId = nextId++,
                status = LedgerStatus.ACTIVE,
                stateSchema = declaration.stateSchema,
                blockEntity = declaration.blockEntity,
                blockSpec = declaration.blockSpec,
                fluidSpec = declaration.fluidSpec,
                entitySpec = declaration.entitySpec,
                itemSpec = declaration.itemSpec,
            )
        }
        return assigned
    }

    /**
     * Builds a kind's full section: the ledger registry (entries in raw-id
     * order) and the delta section (entries in key order). For blocks and
     * fluids every entry, tombstoned or not, takes its state-id span from the
     * running cursors. A fluid's span length comes from its declaration, or
     * else from the persisted ledger entry.
     */
    private fun assembleSection(
        kind: ContentRegistryKind,
        declaredForKind: Map<ContentKey, ContentDeclaration>,
        assigned: Map<ContentKey, LedgerEntry>,
        watermark: Int,
        cursors: StateCursors,
    ): Pair<LedgerRegistry, RegistryDeltaSection> {
        var nextId = watermark
        // This ends one past the highest raw id held and never below the watermark: with watermark
        // 100 and ids 100..106, nextId is 107.
        for (entry in assigned.values) if (entry.rawId >= nextId) nextId = entry.rawId + 1
        // Spans are laid out in raw-id order and tombstoned entries keep theirs, so a removed
        // block does not shift the state ids of blocks after it. With blockStates at 2000, a
        // 4-state block at raw id 100 takes 2000..2003 and raw id 101 starts at 2004.
        val ordered = assigned.entries.sortedBy { it.value.rawId }
        val newEntries = LinkedHashMap<ContentKey, LedgerEntry>()
        val deltaEntries = ArrayList<RegistryDeltaEntry>()
        for ((key, entry) in ordered) {
            var stateIdBase: Int? = null
            var stateCount: Int? = null
            if (kind == ContentRegistryKind.BLOCK) {
                // A block without a schema still takes a span, sized by the empty schema.
                val schema = entry.stateSchema ?: StateSchema.EMPTY
                stateIdBase = cursors.blockStates
                stateCount = schema.expectedStateCount
                cursors.blockStates += stateCount
            }
            if (kind == ContentRegistryKind.FLUID) {
                stateIdBase = cursors.fluidStates
                // The declaration's count wins; a tombstoned fluid has no declaration and relies
                // on the count persisted with its entry.
                stateCount = declaredForKind[key]?.fluidStateCount
                    ?: entry.stateCount
                    ?: throw ContentPlanException("Fluid $key has no persisted state count")
                cursors.fluidStates += stateCount
            }
            // Spans are recomputed on every plan from the cursors, not reused; kinds other than
            // block and fluid store null here.
            val complete = entry.copy(stateIdBase = stateIdBase, stateCount = stateCount)
            newEntries[key] = complete
            deltaEntries += RegistryDeltaEntry(
                key = key,
                rawId = complete.rawId,
                tombstoneAlias = complete.status == LedgerStatus.TOMBSTONE,
                payload = payloadFor(kind, key, complete, declaredForKind[key]),
                stateIdBase = stateIdBase,
                stateCount = stateCount,
            )
        }
        // Ledger entries are in raw-id order; delta entries are in key order.
        return LedgerRegistry(watermark, nextId, newEntries) to
            RegistryDeltaSection(kind, deltaEntries.sortedBy { it.key })
    }

    /**
     * Native passthrough: every entry's delta id comes from its target
     * registry's live size-watermark cursor, one cursor per target. A target
     * that is itself a ledgered registry kind is refused, so those entries go
     * through their own surface.
     */
    private fun planNativeSection(
        declared: Map<ContentKey, ContentDeclaration>,
        watermarks: VanillaWatermarks,
        nativeWatermarks: MutableMap<String, Int>,
    ): RegistryDeltaSection? {
        if (declared.isEmpty()) return null
        val cursors = HashMap<String, Int>()
        val entries = ArrayList<RegistryDeltaEntry>()
        for (key in declared.keys.sorted()) {
            val declaration = declared.getValue(key)
            val target = declaration.nativeTarget
                ?: throw IllegalArgumentException("Native declaration $key lacks its target registry")
            val targetKey = target.toString()
            val ledgered = ContentRegistryKind.entries
                .firstOrNull { it != ContentRegistryKind.NATIVE && it.registryKey == targetKey }
            // Ledgered kinds, attribute included, must go through their own surface so their ids
            // stay ledgered.
            if (ledgered != null) {
                throw ContentPlanException(
                    "Native entry $key targets $targetKey; register through the " +
                        "${ledgered.name.lowercase()} surface instead",
                )
            }
            val watermark = watermarks.nativeRegistrySizes[targetKey]
                ?: throw ContentPlanException("No live watermark for native target $target")
            nativeWatermarks[targetKey] = watermark
            // One cursor per target: two entries aimed at the same registry with watermark 50 get
            // 50 and 51, in sorted key order.
            val rawId = cursors.getOrPut(targetKey) { watermark }
            cursors[targetKey] = rawId + 1
            entries += RegistryDeltaEntry(
                key = key, rawId = rawId, tombstoneAlias = false, payload = declaration.payload,
            )
        }
        return RegistryDeltaSection(
            ContentRegistryKind.NATIVE,
            entries.sortedBy { it.key },
        )
    }

    /**
     * Attribute entries are identities numbered from the live attribute
     * watermark, which is reported alongside the native watermarks.
     */
    private fun planAttributeSection(
        declared: Map<ContentKey, ContentDeclaration>,
        watermarks: VanillaWatermarks,
        nativeWatermarks: MutableMap<String, Int>,
    ): RegistryDeltaSection? {
        if (declared.isEmpty()) return null
        val watermark = watermarks.registrySizes[ContentRegistryKind.ATTRIBUTE]
            ?: throw ContentPlanException("No live watermark for the attribute registry")
        nativeWatermarks[ContentRegistryKind.ATTRIBUTE.registryKey] = watermark
        // Ids depend only on this reload's sorted keys, since nothing about attributes is
        // persisted.
        var rawId = watermark
        val entries = declared.keys.sorted().map { key ->
            RegistryDeltaEntry(
                key = key, rawId = rawId++, tombstoneAlias = false,
                payload = DeltaPayload.Identity,
            )
        }
        return RegistryDeltaSection(ContentRegistryKind.ATTRIBUTE, entries)
    }

    /** The state watermarks are global — one check for both. */
    private fun validateWatermarkStability(
        previous: ContentLedger,
        watermarks: VanillaWatermarks,
    ) {
        if (
            previous.blockStateWatermark != watermarks.blockStates ||
            previous.fluidStateWatermark != watermarks.fluidStates
        ) {
            throw ContentPlanException(
                "Vanilla state watermarks moved (blocks ${previous.blockStateWatermark} -> " +
                    "${watermarks.blockStates}, fluids ${previous.fluidStateWatermark} -> " +
                    "${watermarks.fluidStates}); the ledger was written against a different " +
                    "vanilla build — restore content-ledger.json from backup or reinstall " +
                    "the previous server build",
            )
        }
    }

    /**
     * @throws ContentPlanException when a persisted block's schema loses a
     *   property or value and [confirmedSchemaLoss] does not name its key.
     */
    private fun validateReturningSchema(
        kind: ContentRegistryKind,
        key: ContentKey,
        persisted: LedgerEntry,
        declaration: ContentDeclaration,
        confirmedSchemaLoss: Set<ContentKey>,
    ) {
        // Only blocks are checked, and only when a schema was persisted.
        if (kind != ContentRegistryKind.BLOCK) return
        val persistedSchema = persisted.stateSchema ?: return
        // A declaration that drops its schema counts as empty, so every persisted property reads
        // as removed.
        val declaredSchema = declaration.stateSchema ?: StateSchema.EMPTY
        if (declaredSchema == persistedSchema) return
        val lost = destructiveChanges(persistedSchema, declaredSchema)
        // A change that only adds properties or values passes without confirmation.
        if (lost.isEmpty()) return // addition is not destructive
        if (key in confirmedSchemaLoss) return
        val returning = persisted.status == LedgerStatus.TOMBSTONE
        throw ContentPlanException(
            "Block $key ${if (returning) "returns from a tombstone" else "changes its state schema"} " +
                "destructively: ${lost.joinToString("; ")}. Values stored under the removed names " +
                "reset to defaults when a chunk holding them is next saved — the loss is LAZY, so " +
                "re-adding the removed property or value BEFORE chunks churn recovers the stored " +
                "values. To proceed anyway, confirm the change for this key via the operator " +
                "confirmation surface (values reset to defaults as chunks are touched); to avoid " +
                "it, restore the previous schema, or restore content-ledger.json together with the " +
                "world from backup.",
        )
    }

    /** Property removal or value removal; additions and reorders are safe. */
    private fun destructiveChanges(persisted: StateSchema, declared: StateSchema): List<String> {
        val declaredByName = declared.properties.associateBy { it.name }
        val lost = ArrayList<String>()
        for (property in persisted.properties) {
            val successor = declaredByName[property.name]
            if (successor == null) {
                lost += "property '${property.name}' is removed"
                continue
            }
            // Only membership is compared, so reordering values is never reported.
            val droppedValues = property.values.filter { it !in successor.values }
            if (droppedValues.isNotEmpty()) {
                lost += "property '${property.name}' loses value(s) ${droppedValues.joinToString(", ")}"
            }
        }
        return lost
    }

    /** Groups declarations by kind, keeping each package inside its namespace. */
    private fun declaredEntries(
        declarations: Map<PackageId, ContentDeclarations>,
    ): Map<ContentRegistryKind, Map<ContentKey, ContentDeclaration>> {
        val result = HashMap<ContentRegistryKind, MutableMap<ContentKey, ContentDeclaration>>()
        // Packages are walked in sorted order so the outcome does not depend on map order.
        for ((packageId, declared) in declarations.entries.sortedBy { it.key }) {
            // The owner namespace is the text before ':', or the whole id when there is none.
            val owner = packageId.value.substringBefore(':')
            for ((kind, entries) in declared.entries) {
                for ((key, declaration) in entries) {
                    if (key.namespace != owner) {
                        throw ContentPlanException(
                            "Package $packageId declares $key outside its namespace",
                        )
                    }
                    validatePayloadShape(kind, key, declaration)
                    // put returns the earlier declaration, so a key declared twice in one kind
                    // fails; the same key under two kinds is allowed.
                    if (result.getOrPut(kind) { LinkedHashMap() }.put(key, declaration) != null) {
                        throw ContentPlanException(
                            "Content key $key is declared twice for ${kind.registryKey}",
                        )
                    }
                }
            }
        }
        return result
    }

    /**
     * Checks that each declaration's payload type fits its registry kind,
     * since delta assembly relies on that pairing.
     */
    private fun validatePayloadShape(
        kind: ContentRegistryKind,
        key: ContentKey,
        declaration: ContentDeclaration,
    ) {
        val ok = when (kind) {
            ContentRegistryKind.ITEM,
            ContentRegistryKind.SOUND_EVENT,
            ContentRegistryKind.PARTICLE_TYPE,
            ContentRegistryKind.STATUS_EFFECT,
            ContentRegistryKind.ATTRIBUTE,
            -> declaration.payload is DeltaPayload.Identity
            ContentRegistryKind.NATIVE ->
                declaration.payload is DeltaPayload.Native &&
                    declaration.nativeTarget == declaration.payload.targetRegistry
            ContentRegistryKind.MENU ->
                declaration.payload is DeltaPayload.Identity
            ContentRegistryKind.DATA_COMPONENT ->
                declaration.payload is DeltaPayload.DataComponent
            ContentRegistryKind.BLOCK ->
                declaration.payload is DeltaPayload.BlockSchema &&
                    declaration.stateSchema == declaration.payload.states
            ContentRegistryKind.BLOCK_ENTITY ->
                declaration.payload is DeltaPayload.BlockEntity
            ContentRegistryKind.FLUID ->
                declaration.payload is DeltaPayload.FluidHalf &&
                    declaration.fluidStateCount != null
            ContentRegistryKind.ENTITY_TYPE ->
                declaration.payload is DeltaPayload.EntityShape
        }
        if (!ok) {
            throw ContentPlanException(
                "Declaration $key carries a ${declaration.payload::class.simpleName} payload, " +
                    "invalid for ${kind.registryKey}",
            )
        }
    }

    /**
     * The delta payload for one entry: an ACTIVE entry carries its
     * declaration's payload; a tombstoned entry carries a payload rebuilt
     * from its persisted spec, or a minimal default for its kind.
     */
    private fun payloadFor(
        kind: ContentRegistryKind,
        key: ContentKey,
        entry: LedgerEntry,
        declaration: ContentDeclaration?,
    ): DeltaPayload {
        if (entry.status == LedgerStatus.ACTIVE) {
            // Every active entry came from a declaration of this kind, so one is always present
            // here.
            requireNotNull(declaration) { "Active ledger entry $key has no declaration" }
            return declaration.payload
        }
        return when (kind) {
            ContentRegistryKind.ITEM -> DeltaPayload.Item(
                entry.itemSpec ?: ItemSpec(key, 1),
            )
            ContentRegistryKind.SOUND_EVENT -> DeltaPayload.Sound(SoundEventSpec(key))
            ContentRegistryKind.PARTICLE_TYPE -> DeltaPayload.Particle(ParticleSpec(key))
            ContentRegistryKind.STATUS_EFFECT -> DeltaPayload.StatusEffect(StatusEffectSpec(key, colorRgb = 0))
            // These kinds are planned outside the ledger and never carry a tombstone status.
            ContentRegistryKind.ATTRIBUTE, ContentRegistryKind.NATIVE -> throw ContentPlanException(
                "${kind.registryKey} entries never tombstone",
            )
            ContentRegistryKind.BLOCK -> {
                // A tombstoned block becomes unbreakable.
                val spec = entry.blockSpec?.copy(hardness = -1f, resistance = 3_600_000f)
                    ?: BlockSpec(
                        key,
                        hardness = -1f,
                        resistance = 3_600_000f,
                        outlineShape = VoxelShapeSpec.FULL_CUBE,
                        states = entry.stateSchema ?: StateSchema.EMPTY,
                    )
                DeltaPayload.Block(spec)
            }
            ContentRegistryKind.BLOCK_ENTITY ->
                DeltaPayload.BlockEntity(key, false)
            ContentRegistryKind.MENU ->
                DeltaPayload.Menu(MenuSpec(key, 1))
            ContentRegistryKind.DATA_COMPONENT ->
                DeltaPayload.DataComponent(DataComponentSpec(key, false))
            ContentRegistryKind.FLUID -> DeltaPayload.Fluid(
                entry.fluidSpec
                    ?: throw IllegalArgumentException("Tombstoned fluid $key has no persisted spec"),
                flowing = key.path.endsWith("_flowing"),
            )
            ContentRegistryKind.ENTITY_TYPE -> DeltaPayload.Entity(
                entry.entitySpec
                    ?: throw IllegalArgumentException("Tombstoned entity $key has no persisted spec"),
            )
        }
    }
}
