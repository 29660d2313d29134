package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.CollisionGuard
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDelta
import dev.marrow.modulo.fabric.internal.content.apply.AttributeCommitter
import dev.marrow.modulo.fabric.internal.content.apply.BlockCommitter
import dev.marrow.modulo.fabric.internal.content.apply.BlockEntityCommitter
import dev.marrow.modulo.fabric.internal.content.apply.ClientCodecCommitter
import dev.marrow.modulo.fabric.internal.content.apply.CommitState
import dev.marrow.modulo.fabric.internal.content.apply.CommitUndo
import dev.marrow.modulo.fabric.internal.content.apply.DataComponentCommitter
import dev.marrow.modulo.fabric.internal.content.apply.EntityCommitter
import dev.marrow.modulo.fabric.internal.content.apply.FluidCommitter
import dev.marrow.modulo.fabric.internal.content.apply.ItemCommitter
import dev.marrow.modulo.fabric.internal.content.apply.MenuCommitter
import dev.marrow.modulo.fabric.internal.content.apply.NativeCommitter
import dev.marrow.modulo.fabric.internal.content.apply.ParticleCommitter
import dev.marrow.modulo.fabric.internal.content.apply.SoundCommitter
import dev.marrow.modulo.fabric.internal.content.apply.StatusEffectCommitter

import java.util.Collections
import java.util.IdentityHashMap

import net.minecraft.world.level.block.Block
import net.minecraft.world.level.material.Fluid

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Applies a [RegistryDelta] to the live client registries and rewinds it
 * again: [stage] normalizes the client-local entries, [commit] appends the
 * delta, [restore] rolls it back and [assertRestored] proves the rollback.
 */
class ClientContentApplier {
    private val clientMapperCommits = mutableListOf<ClientCodecCommitter.Committed>()
    /** Baseline normalization, staged or committed: registry id → the registry's extracted client-local entries with their pre-join raw ids. */
    private val normalization = LinkedHashMap<String, NormalizedRegistry>()
    /** Undo handles in commit order; [restore] drains them in reverse. */
    private val commitUndos = mutableListOf<CommitUndo>()
    /**
     * Failures from the latest undo drain; cleared at each commit and restore.
     */
    private val undoDrainFailures = mutableListOf<Pair<CommitUndo, Throwable>>()
    var committedState: CommitState? = null
        private set
    private val logger: Logger = LoggerFactory.getLogger("modulo/rendering")

    /**
     * Checks [delta] against the live registries and, when no key collides,
     * extracts the client-local entries of every normalization target.
     * Returns the violations; any violation abandons the staged normalization.
     */
    fun stage(delta: RegistryDelta): List<String> {
        // The ledger is cleared only by a successful assertRestored or by abandonment. A failed
        // restore leaves it populated and blocks the next stage.
        check(normalization.isEmpty()) {
            "A previous stage's client-local entries were never restored"
        }
        try {
            val targets = BaselineNormalizer.targets(delta)
            val collisions = targets.flatMap(BaselineNormalizer::keyCollisions)
            // Collisions refuse the whole stage; nothing is extracted toward a
            // commit that will not run.
            if (collisions.isEmpty()) targets.forEach(::extractClientLocal)
            // CollisionGuard runs even when key collisions already refused extraction, so all
            // violations are reported together.
            val violations = collisions + CollisionGuard.validate(delta, ClientRegistrySurgeon.liveView())
            // Any violation, including a CollisionGuard finding, returns the extracted entries to
            // their pre-join ids.
            if (violations.isNotEmpty()) abandonStagedNormalization()
            return violations
        } catch (failure: Throwable) {
            // The abandonment failure rides along as suppressed, so the staging failure is what
            // propagates.
            runCatching { abandonStagedNormalization() }.onFailure { failure.addSuppressed(it) }
            throw failure
        }
    }

    /**
     * Extracts one registry's client-local entries and folds them into its
     * normalization ledger, deduplicated by reference identity so staging
     * twice neither double-restores nor double-reinserts an entry. A newly
     * ledgered entry takes the next id after the watermark and the entries
     * already ledgered.
     */
    private fun extractClientLocal(target: NormalizationTarget) {
        val extracted = ClientRegistrySurgeon.extractClientLocal(target.registry, target.watermark)
        if (extracted.isEmpty()) return
        val normalized = normalization.getOrPut(target.registryId) { NormalizedRegistry(target) }
        // Membership is by reference identity, not equals(), so two distinct objects that compare
        // equal are both ledgered.
        val ledgered = Collections.newSetFromMap(
            IdentityHashMap<Any, Boolean>(),
        )
        normalized.entries.forEach { ledgered += it.reference }
        for (entry in extracted) {
            if (entry.reference !in ledgered) {
                // A newly ledgered entry's id is the watermark plus the count already ledgered.
                // With watermark 100 and two entries ledgered, the next entry is recorded at 102,
                // even if it was extracted from elsewhere.
                val ledgerFrameId = target.watermark + normalized.entries.size
                // The extracted entry is kept as is when its id already matches the ledger slot;
                // otherwise a copy carries the slot id.
                normalized.entries += if (ledgerFrameId == entry.originalRawId) {
                    entry
                } else {
                    ExtractedClientLocal(ledgerFrameId, entry.reference, entry.value, entry.registration)
                }
            }
        }
    }

    /**
     * Re-normalizes against [delta]: any key collision abandons the staged
     * normalization and refuses; otherwise every target's client-local
     * entries are extracted.
     */
    private fun renormalize(delta: RegistryDelta) {
        val targets = BaselineNormalizer.targets(delta)
        val collisions = targets.flatMap(BaselineNormalizer::keyCollisions)
        if (collisions.isNotEmpty()) {
            abandonStagedNormalization()
            // The staged entries go back to their pre-join ids before the refusal propagates.
            throw NormalizationRefusedException(collisions.joinToString("; "))
        }
        targets.forEach(::extractClientLocal)
    }

    /** Reinserts a registry's normalized entries at their pre-join raw ids and proves each landed. */
    private fun reinsertAtOriginalRawIds(normalized: NormalizedRegistry) {
        // Entries are reinserted in ascending pre-join id, and each returned raw id is checked
        // against the entry in the same position.
        val ordered = normalized.entries.sortedBy { it.originalRawId }
        val achieved = ClientRegistrySurgeon.reinsertClientLocal(
            normalized.target.registry,
            ordered,
        )
        ordered.zip(achieved).forEach { (entry, raw) ->
            if (raw != entry.originalRawId) {
                throw RegistryRestoreException(
                    "Client-local entry ${entry.key} re-slotted to raw id $raw; " +
                        "its pre-join id was ${entry.originalRawId}",
                )
            }
        }
    }

    /** Gives back a staged-but-uncommitted normalization, registry by registry. */
    fun abandonStagedNormalization() {
        val registries = normalization.values.iterator()
        while (registries.hasNext()) {
            val normalized = registries.next()
            // Extracting again first pulls any client-local entry that moved since staging, so the
            // reinsertion covers all of them.
            extractClientLocal(normalized.target)
            reinsertAtOriginalRawIds(normalized)
            // The registry leaves the ledger only after its reinsertion is proven. A throw keeps
            // it and every later registry ledgered.
            registries.remove()
        }
    }

    /**
     * The baseline [restore] rewinds to: live sizes for blocks and fluids,
     * the delta's watermarks for the other registries, the live state id
     * mapper sizes, and per native target either the live size of a state
     * registry or the delta's watermark.
     */
    fun snapshot(
        delta: RegistryDelta,
        factories: CollectedContentFactories = CollectedContentFactories.empty(),
    ): ContentSnapshot {
        // Native sections are excluded here and sized per target below. getValue throws if the
        // delta carries no watermark for a kind.
        val registrySizes = delta.sections.filter { it.kind != ContentRegistryKind.NATIVE }.associate { section ->
            section.kind to when (section.kind) {
                ContentRegistryKind.BLOCK, ContentRegistryKind.FLUID -> checkNotNull(
                    ClientRegistrySurgeon.registryOf(section.kind),
                ).size()
                else -> delta.registryWatermarks.getValue(section.kind.registryKey)
            }
        }
        // Only the first native section contributes targets.
        val section = delta.sections.firstOrNull { it.kind == ContentRegistryKind.NATIVE }
        return ContentSnapshot(
            registrySizes = registrySizes,
            blockStates = Block.BLOCK_STATE_REGISTRY.size(),
            fluidStates = Fluid.FLUID_STATE_REGISTRY.size(),
            nativeRegistrySizes = section?.entries?.map { (it.payload as DeltaPayload.Native).targetRegistry }
                ?.distinct()
                ?.associate { targetId ->
                    targetId.toString() to if (targetId.toString() in BaselineNormalizer.stateRegistryIds) {
                        // State registries are snapshotted at their live size; other native
                        // targets use the delta's watermark.
                        NativeCommitter.targetRegistry(targetId).size()
                    } else {
                        delta.registryWatermarks.getValue(targetId.toString())
                    }
                } ?: emptyMap(),
        )
    }

    /**
     * Applies [delta] section by section in commit priority order, then
     * re-slots the extracted client-local entries above the ledgered range.
     */
    fun commit(
        delta: RegistryDelta,
        factories: CollectedContentFactories = CollectedContentFactories.empty(),
    ) {
        // Renormalizing runs first, so a key collision refuses before anything is appended.
        renormalize(delta)
        warnFactoriesOutsideTheDelta(delta, factories)
        validateBlockEntityPairing(delta)
        // Bookkeeping from a previous commit is dropped; only this commit's undos and mappers are
        // rewound.
        clientMapperCommits.clear()
        commitUndos.clear()
        undoDrainFailures.clear()
        val state = CommitState(undos = commitUndos)
        // Set before any section commits, so it stays non-null when a committer throws partway.
        committedState = state

        // A fluid key is single-form when it is not itself a `_flowing` key
        // and the delta declares no `<path>_flowing` partner for it.
        val fluidSection = delta.sections.firstOrNull { it.kind == ContentRegistryKind.FLUID }
        if (fluidSection != null) {
            val entriesByKey = fluidSection.entries.map { it.key }.toSet()
            // Given keys a:oil, a:oil_flowing and a:tar, only a:tar is single-form. a:oil_flowing
            // ends in _flowing, and a:oil has its partner.
            state.singleFormFluids = entriesByKey.filterTo(mutableSetOf()) {
                !it.path.endsWith("_flowing") &&
                    ContentKey("${it.namespace}:${it.path}_flowing") !in entriesByKey
            }
        }

        for ((key, entry) in factories.clientMappers) {
            clientMapperCommits += ClientCodecCommitter.commit(entry.lane, key, entry.value)
        }

        // Attributes and entity types commit just before items; every other
        // section keeps its enum ordinal order.
        val priority = { kind: ContentRegistryKind ->
            when (kind) {
                // Doubling the ordinals leaves odd slots free. With ITEM at ordinal 5, ordinals
                // 0..4 sort at 0..8, attributes at 8, entity types at 9 and items at 10. An
                // attribute ties with the kind at ordinal ITEM-1, and the stable sort then keeps
                // their delta order.
                ContentRegistryKind.ATTRIBUTE -> ContentRegistryKind.ITEM.ordinal * 2 - 2
                ContentRegistryKind.ENTITY_TYPE -> ContentRegistryKind.ITEM.ordinal * 2 - 1
                else -> kind.ordinal * 2
            }
        }
        for (section in delta.sections.sortedBy { priority(it.kind) }) {
            // Entries commit in ascending raw id regardless of their order in the section.
            for (entry in section.entries.sortedBy { it.rawId }) {
                when (section.kind) {
                    ContentRegistryKind.BLOCK -> BlockCommitter.commit(entry, factories, state)
                    ContentRegistryKind.FLUID -> FluidCommitter.commit(entry, factories, state)
                    ContentRegistryKind.ATTRIBUTE -> AttributeCommitter.commit(entry, factories, state)
                    ContentRegistryKind.ENTITY_TYPE -> EntityCommitter.commit(entry, factories, state)
                    ContentRegistryKind.SOUND_EVENT -> SoundCommitter.commit(entry, factories, state)
                    ContentRegistryKind.PARTICLE_TYPE -> ParticleCommitter.commit(entry, factories, state)
                    ContentRegistryKind.STATUS_EFFECT -> StatusEffectCommitter.commit(entry, factories, state)
                    ContentRegistryKind.DATA_COMPONENT -> DataComponentCommitter.commit(entry, factories, state)
                    ContentRegistryKind.MENU -> MenuCommitter.commit(entry, factories, state)
                    ContentRegistryKind.BLOCK_ENTITY -> BlockEntityCommitter.commit(entry, factories, state)
                    ContentRegistryKind.ITEM -> ItemCommitter.commit(entry, factories, state)
                    ContentRegistryKind.NATIVE -> NativeCommitter.commit(entry, factories.natives)
                }
            }
        }

        // Every delta append is in; re-slot the extracted client-local
        // entries above the ledgered range, record where each landed and the
        // registry size commit left behind.
        for (normalized in normalization.values) {
            val entries = normalized.entries.sortedBy { it.originalRawId }
            // Client-local entries must land above every delta key. With watermark 100 and three
            // delta keys, the ceiling is 103.
            val ledgerCeiling = normalized.target.watermark + normalized.target.deltaKeys.size
            val achieved = ClientRegistrySurgeon.reinsertClientLocal(normalized.target.registry, entries)
            achieved.zip(entries).forEach { (raw, entry) ->
                if (raw < ledgerCeiling) {
                    throw RegistryRestoreException(
                        "Client-local entry ${entry.key} re-slotted at raw id $raw, " +
                            "inside the ledgered range of ${normalized.target.registryId} (< $ledgerCeiling)",
                    )
                }
                // Restore compares each entry's live raw id against this to detect drift.
                entry.reslottedRawId = raw
            }
            // Restore refuses to run when the live size no longer equals this.
            normalized.committedSize = normalized.target.registry.size()
        }
    }

    /**
     * A block declaring a block entity must have its block-entity entry in
     * the delta.
     */
    private fun validateBlockEntityPairing(delta: RegistryDelta) {
        val blockEntityKeys = delta.sections.firstOrNull { it.kind == ContentRegistryKind.BLOCK_ENTITY }
            ?.entries?.mapTo(HashSet()) { it.key } ?: emptySet()
        delta.sections.firstOrNull { it.kind == ContentRegistryKind.BLOCK }?.entries?.forEach { entry ->
            val spec = (entry.payload as? DeltaPayload.Block)?.spec
            // The block's key must equal a key in the block-entity section.
            if (spec?.blockEntity != null && entry.key !in blockEntityKeys) {
                throw RegistryRestoreException(
                    "Block ${entry.key} declares a block entity without a matching " +
                        "block-entity entry in this delta",
                )
            }
        }
    }

    /**
     * Factories commit by key; one whose key is not in the delta's matching
     * section names nothing the delta declares and is ignored. Warnings only.
     */
    private fun warnFactoriesOutsideTheDelta(delta: RegistryDelta, factories: CollectedContentFactories) {
        val declared = delta.sections.associate { section ->
            section.kind to section.entries.mapTo(hashSetOf()) { it.key }
        }
        for (ledgered in factories.ledgered.keys) {
            if (ledgered.key !in declared[ledgered.kind].orEmpty()) {
                // A kind name becomes its label; ENTITY_TYPE is logged as entity-type.
                warnOutsideDelta(ledgered.kind.name.lowercase().replace('_', '-'), ledgered.key)
            }
        }
        for (key in factories.natives.keys) {
            if (key !in declared[ContentRegistryKind.NATIVE].orEmpty()) warnOutsideDelta("native", key)
        }
    }

    /**
     * Rewinds every append this applier made. First proves that each
     * committed registry and re-slotted entry still sits where commit left
     * it, then drains the commit undos in reverse (recording every failure
     * for [assertRestored]), truncates native targets and registries to the
     * snapshot, reinserting client-local entries at their pre-join raw ids,
     * and finally truncates the state id mappers.
     */
    fun restore(snapshot: ContentSnapshot) {
        for (normalized in normalization.values) {
            // A negative committedSize means commit never recorded a size for this registry, so
            // its drift checks are skipped.
            if (normalized.committedSize >= 0) {
                val live = normalized.target.registry.size()
                if (live != normalized.committedSize) {
                    throw RegistryRestoreException(
                        "Registry ${normalized.target.registryId} sits at $live entries before restore; " +
                            "commit left it at ${normalized.committedSize}" +
                            " \u2014 the session drifted and the restore cannot be proven",
                    )
                }
                for (entry in normalized.entries) {
                    val raw = ClientRegistrySurgeon.rawIdOf(normalized.target.registry, entry.value)
                    if (raw != entry.reslottedRawId) {
                        throw RegistryRestoreException(
                            "Client-local entry ${entry.key} sits at raw id $raw before restore, " +
                                "expected its re-slotted id ${entry.reslottedRawId}" +
                                " \u2014 the session drifted and the restore cannot be proven",
                        )
                    }
                }
            }
        }
        // The handshake dies before any registry is touched.
        committedState = null
        ClientCodecCommitter.purge(clientMapperCommits)
        // Only this drain's failures count toward assertRestored.
        undoDrainFailures.clear()
        for (undo in commitUndos.asReversed()) {
            // Every undo runs even if an earlier one throws. Failures are kept for assertRestored
            // rather than aborting the drain.
            runCatching { undo.run() }.onFailure {
                undoDrainFailures += undo to it
                logger.error("{} threw while undoing", undo.describe, it)
            }
        }
        // Native targets first, then registries in descending kind order;
        // each normalized registry gets its client-local entries back at
        // their pre-join raw ids right after its truncation.
        for ((targetId, watermark) in snapshot.nativeRegistrySizes) {
            val registry = NativeCommitter.targetRegistry(ContentKey(targetId))
            ClientRegistrySurgeon.truncate(registry, watermark)
            // The ledger is keyed by registry id string, so a native target that was normalized
            // finds its ledger by the same string.
            normalization[targetId]?.let(::reinsertAtOriginalRawIds)
        }
        // Descending ordinal rewinds kinds in the reverse of their ordinal order.
        for ((kind, watermark) in snapshot.registrySizes.entries.sortedByDescending { it.key.ordinal }) {
            val registry = checkNotNull(ClientRegistrySurgeon.registryOf(kind))
            ClientRegistrySurgeon.truncate(registry, watermark)
            normalization[kind.registryKey]?.let(::reinsertAtOriginalRawIds)
        }
        // State id mappers are truncated after every registry.
        ClientRegistrySurgeon.truncateStates(Block.BLOCK_STATE_REGISTRY, snapshot.blockStates)
        ClientRegistrySurgeon.truncateStates(
            Fluid.FLUID_STATE_REGISTRY,
            snapshot.fluidStates,
        )
    }

    /**
     * Proves the restore: registry, state id mapper and native target sizes
     * match the snapshot plus the reinserted client-local entries, every
     * client-local entry sits at its pre-join raw id, and every commit undo
     * is proven and drained without throwing. On success the client mappers
     * are checked as purged and the normalization ledger is cleared.
     */
    fun assertRestored(snapshot: ContentSnapshot) {
        for ((kind, watermark) in snapshot.registrySizes) {
            // A normalized registry holds its client-local entries on top of the watermark.
            // Watermark 100 with two entries expects 102.
            val expected = watermark + (normalization[kind.registryKey]?.entries?.size ?: 0)
            val live = checkNotNull(ClientRegistrySurgeon.registryOf(kind)).size()
            if (live != expected) {
                throw RegistryRestoreException("Registry ${kind.registryKey} sits at $live after restore, expected $expected")
            }
        }
        if (!(Block.BLOCK_STATE_REGISTRY.size() == snapshot.blockStates &&
                Fluid.FLUID_STATE_REGISTRY.size() == snapshot.fluidStates)
        ) {
            throw RegistryRestoreException("State id mappers did not restore to their watermarks")
        }
        for ((targetId, watermark) in snapshot.nativeRegistrySizes) {
            val expected = watermark + (normalization[targetId]?.entries?.size ?: 0)
            val live = NativeCommitter.targetRegistry(ContentKey(targetId)).size()
            if (live != expected) {
                throw RegistryRestoreException("Native target $targetId sits at $live after restore, expected $expected")
            }
        }
        for (normalized in normalization.values) {
            for (entry in normalized.entries) {
                val live = ClientRegistrySurgeon.rawIdOf(normalized.target.registry, entry.value)
                if (live != entry.originalRawId) {
                    throw RegistryRestoreException(
                        "Client-local entry ${entry.key} sits at raw id $live after restore, " +
                            "expected its pre-join id ${entry.originalRawId}",
                    )
                }
            }
        }
        // An undo whose proof throws counts as unproven.
        val survivors = commitUndos.filterNot { runCatching(it::proven).getOrDefault(false) }
        // Only a fully proven restore clears the ledger. On failure the ledger is kept for the
        // thrown report and the next stage check.
        if (survivors.isEmpty() && undoDrainFailures.isEmpty()) {
            ClientCodecCommitter.assertPurged(clientMapperCommits)
            // Every restoration is proven; the ledger is no longer needed.
            normalization.clear()
            return
        }
        val failure = RegistryRestoreException(
            (survivors.map { it.describe + " survived the restore" } +
                undoDrainFailures.map { it.first.describe + " threw while undoing" })
                .joinToString("; "),
        )
        // Each drain failure's throwable is attached, so stack traces survive into the single
        // report.
        undoDrainFailures.forEach { failure.addSuppressed(it.second) }
        throw failure
    }

    private fun warnOutsideDelta(kindLabel: String, key: ContentKey) {
        logger.warn("{} factory {} is not in the registry delta; ignoring it", kindLabel, key)
    }
}
