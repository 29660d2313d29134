/*
 * Turns declared content into live registry entries and keeps the registries in step with a
 * recorded delta. plan constructs and validates every declaration once, then has the planner build
 * a delta against the previous ledger. install registers that delta at its recorded raw ids,
 * reusing aliases that replay placed from a ledger. stage checks a transported delta without
 * mutating anything, and StagedMirror.commit builds, checks and registers it through a
 * MirrorSnapshot whose recorded undos and watermarks let restore roll the registries back. install
 * and commit both prove raw ids per entry and registry sizes per delta before any kind wiring
 * runs.
 */
package dev.marrow.modulo.engine

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.engine.delta.RegistryDeltaEntry
import dev.marrow.modulo.engine.delta.RegistryDeltaSection
import dev.marrow.modulo.engine.ledger.ContentLedger
import dev.marrow.modulo.engine.plan.ContentPlan
import dev.marrow.modulo.engine.plan.ContentPlanner
import dev.marrow.modulo.engine.plan.ExtractedEntry
import dev.marrow.modulo.engine.plan.LiveWatermarks
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

/**
 * Constructs, installs, replays and mirrors content into the live registries.
 * Wiring of declared content runs after every section is registered; a failed
 * mirror commit restores the registries to their recorded watermarks.
 */
internal object ContentEngine {
    /**
     * Phase 1: construct every value (wiring deferred), validate it, extract
     * durables, then plan the delta against [previous].
     */
    fun plan(
        declarations: ContentDeclarations,
        surgeon: RegistrySurgeon,
        previous: ContentLedger?,
        watermarks: LiveWatermarks,
        confirmedSchemaLoss: Set<ContentKey> = emptySet(),
    ): PlannedContent {
        // Construction happens once here, and the values stay inside PlannedContent, so install
        // registers the very objects that were validated and extracted rather than building them
        // again.
        val constructed = construct(declarations, surgeon)
        // The planner sees the extracted durables of every constructed entry plus all declared
        // kinds, and confirmedSchemaLoss is passed straight through to it.
        val plan = ContentPlanner.plan(
            previous,
            constructed.extracted,
            constructed.declarations.kinds.values,
            watermarks,
            confirmedSchemaLoss,
        )
        return PlannedContent(plan, constructed)
    }

    /**
     * Phase 2: materialize a [PlannedContent] into the live registries.
     * Tombstones are filled with the aliases placed by [replayed], or built by [aliases].
     */
    fun install(
        planned: PlannedContent,
        surgeon: RegistrySurgeon,
        aliases: AliasConstruction,
        replayed: ReplayedLedger? = null,
        diagnostics: ContentDiagnostics = ContentDiagnostics.NONE,
    ): InstalledContent {
        // installed collects every registered object by registry and key, and kinds and aliases
        // read it while constructing and wiring, so entries placed earlier are visible to later
        // ones.
        val installed = InstalledObjects()
        // Alias wiring is held back until every active value has been registered and wired, so it
        // runs last.
        val deferredAliasWiring = ArrayList<Wiring>()
        val plan = planned.plan
        val delta = plan.delta
        val kindById = planned.declarations.kinds
        for (section in delta.sections) {
            // A section with no kindId holds only tombstones and gets a null kind; a kind id
            // absent from the declarations also yields null, which the requireNotNull below turns
            // into a failure for active entries.
            @Suppress("UNCHECKED_CAST")
            val kind = section.kindId?.let { kindById[it] as RegistryKind<Any, Any, Any>? }
            // Entries go in raw-id order because each registration must land on the id the delta
            // recorded, which proveRawId checks right after registering.
            for (entry in section.entriesInRawIdOrder()) {
                // An alias that a prior replay placed for this key already holds the id: a
                // tombstone keeps that alias as it is, while an active entry replaces it in place.
                val replayedAlias = replayed?.aliases?.get(section.registryId)?.get(entry.key)
                if (entry.tombstone) {
                    if (replayedAlias != null) {
                        // Nothing is registered here; the replayed alias already occupies the
                        // recorded id, so it is only made visible in installed.
                        installed.put(section.registryId, entry.key, replayedAlias)
                        continue
                    }
                    // Without a replayed alias, the tombstone is filled with a freshly constructed
                    // alias built from the entry's durable spec.
                    val alias = constructAlias(aliases, section.registryId, entry, installed, surgeon)
                    registerAlias(section, entry, alias, surgeon, installed, null)
                    deferredAliasWiring += alias.wiring
                    continue
                }
                val typedKind = requireNotNull(kind) { "Active section ${section.registryId} has no kind" }
                // valueOf returns null when planning never constructed this key, which is refused
                // as invalid content.
                val value = planned.valueOf(section.registryId, entry.key)
                    ?: throw ContentRefusal.invalid(typedKind.id, "${entry.key} was never constructed")
                // replacing is true exactly when replay left an alias at this key, which switches
                // registerValue to replaceInPlace and to replacing states instead of appending
                // them.
                registerValue(section, entry, typedKind, value, surgeon, installed, replacing = replayedAlias != null, undo = null)
                // expose receives the registered form of the value and its durable spec only after
                // the raw id has been proven.
                surgeon.expose(section.registryId, entry.key, typedKind.registered(value), entry.durable)
            }
            reportStateBand(section, diagnostics)
        }
        // The whole delta's sizes are checked before any wiring, so wiring never runs against a
        // registry that ended at the wrong id.
        proveRegistrySizes(delta, surgeon)
        // Second pass: kind wiring runs only after every section is registered, so a value can be
        // wired to entries of any registry in the delta.
        for (section in delta.sections) {
            @Suppress("UNCHECKED_CAST")
            val kind = section.kindId?.let { kindById[it] as RegistryKind<Any, Any, Any>? } ?: continue
            for (entry in section.entriesInRawIdOrder()) {
                if (entry.tombstone) continue
                // checkNotNull holds because the first pass already refused any active entry that
                // had no constructed value.
                val value = checkNotNull(planned.valueOf(section.registryId, entry.key))
                for (wiring in kind.wiring(entry.key, value, installed, surgeon)) wiring.install()
            }
        }
        for (wiring in deferredAliasWiring) wiring.install()
        // The encoded delta bytes are returned alongside the installed objects.
        return InstalledContent(installed, RegistryDeltaCodec.encode(delta))
    }

    /**
     * Replays a persisted ledger by registering an alias for every recorded entry;
     * watermarks and raw ids are checked against the live registries.
     */
    fun replay(
        ledger: ContentLedger,
        surgeon: RegistrySurgeon,
        aliases: AliasConstruction,
        watermarks: LiveWatermarks,
        diagnostics: ContentDiagnostics = ContentDiagnostics.NONE,
    ): ReplayedLedger {
        // placed maps registry id to key to alias value in registration order; install later reads
        // it to reuse these aliases.
        val placed = LinkedHashMap<String, MutableMap<ContentKey, Any>>()
        val installed = InstalledObjects()
        // Registries are visited in the order KindOrder gives for the ledger's registry ids, with
        // no kinds supplied.
        val order = KindOrder.sortRegistries(ledger.registries.keys, emptyList())
        // State watermarks are compared only for registries whose live state size is reported; a
        // missing live size is not treated as drift.
        for ((registryId, expected) in ledger.stateWatermarks) {
            val actual = watermarks.stateSizes[registryId]
            if (actual != null && actual != expected.toInt()) {
                throw ContentRefusal.watermarkDrift("$registryId states", expected.toInt(), actual)
            }
        }
        for (registryId in order) {
            val registry = ledger.registries.getValue(registryId)
            val actualWatermark = watermarks.registrySizes[registryId]
            // Unlike state sizes, a ledger registry with no live watermark is refused outright.
            if (actualWatermark == null) throw ContentRefusal.registryUnknown(registryId)
            if (actualWatermark != registry.watermark) {
                throw ContentRefusal.watermarkDrift(registryId, registry.watermark, actualWatermark)
            }
            // A registry counts as stateful when at least one recorded entry carries a state id
            // base.
            val hasStates = registry.entries.values.any { it.stateIdBase != null }
            // The ledger registry is reshaped into a kindless section of tombstones sorted by key,
            // so the shared alias path can place each entry at its recorded raw id.
            val section = RegistryDeltaSection(
                registryId,
                kindId = null,
                hasStates = hasStates,
                entries = registry.entries.entries.sortedBy { it.key }.map { (key, entry) ->
                    RegistryDeltaEntry(
                        key,
                        entry.rawId,
                        tombstone = true,
                        durable = entry.durable,
                        stateIdBase = entry.stateIdBase,
                        stateCount = entry.stateCount,
                    )
                },
            )
            // Each alias's wiring installs right after its registration, unlike install, which
            // defers alias wiring to the end.
            for (entry in section.entriesInRawIdOrder()) {
                val alias = constructAlias(aliases, registryId, entry, installed, surgeon)
                registerAlias(section, entry, alias, surgeon, installed, null)
                placed.getOrPut(registryId) { LinkedHashMap() }[entry.key] = alias.value
                for (wiring in alias.wiring) wiring.install()
            }
            reportStateBand(section, diagnostics)
            val actualSize = surgeon.size(registryId)
            // Example: a watermark of 200 with 5 recorded entries requires the live registry to
            // hold exactly 205 entries afterwards.
            val expectedSize = registry.watermark + registry.entries.size
            if (actualSize != expectedSize) {
                throw ContentRefusal.watermarkDrift(registryId, expectedSize, actualSize)
            }
        }
        return ReplayedLedger(ledger, placed)
    }

    /**
     * Validates a transported delta against the live registries and the local
     * declarations without mutating anything; [StagedMirror.commit] performs the
     * mutation and restores the registries if it fails.
     */
    fun stage(
        delta: RegistryDelta,
        declarations: ContentDeclarations,
        surgeon: RegistrySurgeon,
        aliases: AliasConstruction,
        diagnostics: ContentDiagnostics = ContentDiagnostics.NONE,
    ): StagedMirror {
        // Every registry the delta extends must exist and currently end exactly at its watermark,
        // or nothing is staged.
        for ((registryId, watermark) in delta.registryWatermarks) {
            if (!surgeon.hasRegistry(registryId)) throw ContentRefusal.registryUnknown(registryId)
            val actual = surgeon.size(registryId)
            if (actual != watermark.toInt()) throw ContentRefusal.watermarkDrift(registryId, watermark.toInt(), actual)
        }
        // State mappers must likewise sit at their state watermark before anything is added.
        for ((registryId, watermark) in delta.stateWatermarks) {
            val actual = surgeon.stateMapper(registryId).size()
            if (actual != watermark.toInt()) throw ContentRefusal.watermarkDrift("$registryId states", watermark.toInt(), actual)
        }
        // Any key the delta carries, tombstone or active, must be absent from the live registry.
        for (section in delta.sections) {
            for (entry in section.entries) {
                if (surgeon.get(section.registryId, entry.key) != null) {
                    throw ContentRefusal(
                        "content.key-collision",
                        linkedMapOf("registry" to section.registryId, "key" to entry.key.value),
                    )
                }
            }
            // Kindless sections are tombstones filled by aliases and need no local declaration.
            section.kindId?.let { kindId ->
                val kind = declarations.kinds[kindId]
                    ?: throw ContentRefusal.kindMissing(kindId, section.registryId, section.entries.first().key.namespace)
                // The locally declared kind must target the same registry that the wire section
                // names.
                if (kind.registry != section.registryId) {
                    throw ContentRefusal.invalid(kindId, "declared for ${kind.registry}, the wire carries it in ${section.registryId}")
                }
                // Each active entry needs a local declaration of the same kind, since commit
                // constructs it from that declaration's factory.
                for (entry in section.entries) {
                    val declaration = declarations.byRegistry[section.registryId]?.get(entry.key)
                        ?: throw ContentRefusal.kindMissing(kindId, section.registryId, entry.key.namespace)
                    if (declaration.kind.id != kindId) {
                        throw ContentRefusal.invalid(
                            kindId,
                            "${entry.key} is declared against ${declaration.kind.id}, the wire carries $kindId",
                        )
                    }
                }
            }
        }
        // Local declarations the delta does not mention are not refused; they only produce
        // warnings carried on the StagedMirror.
        val warnings = mutableListOf<String>()
        for ((registryId, entries) in declarations.byRegistry) {
            val wired = delta.entriesOf(registryId).map { it.key }.toSet()
            for (key in entries.keys) {
                if (key !in wired) warnings += "declaration $key for $registryId is not in the delta; ignored"
            }
        }
        // Nothing has been mutated yet; the surgeon, aliases and diagnostics are carried into the
        // StagedMirror for commit.
        return StagedMirror(delta, declarations, surgeon, aliases, warnings, diagnostics)
    }

    /**
     * Result of install: the installed objects and the delta encoded by RegistryDeltaCodec.
     */
    class InstalledContent(
        val installed: InstalledObjects,
        val deltaBytes: ByteArray,
    )

    /** The single extraction pass's output. */
    class PlannedContent(
        val plan: ContentPlan,
        private val constructed: Constructed,
    ) {
        /**
         * Declarations come from the construction pass, so install resolves kinds by the same ids
         * used while planning.
         */
        internal val declarations: ContentDeclarations get() = constructed.declarations

        /**
         * Returns null when either the registry or the key was never constructed.
         */
        internal fun valueOf(registryId: String, key: ContentKey): Any? = constructed.values[registryId]?.get(key)
    }

    /**
     * Views of one construction pass, each keyed by registry id and then content key: extracted
     * entries for the planner, and the raw constructed values that install registers.
     */
    class Constructed(
        val extracted: Map<String, Map<ContentKey, ExtractedEntry>>,
        val declarations: ContentDeclarations,
        val values: Map<String, Map<ContentKey, Any>>,
    )

    /**
     * aliases maps registry id to key to the alias value replay registered; install keeps them for
     * tombstones and replaces them for active entries.
     */
    class ReplayedLedger(
        val ledger: ContentLedger,
        val aliases: Map<String, Map<ContentKey, Any>>,
    )

    /**
     * Carries a delta that stage checked against the live registries, ready for commit to apply.
     */
    class StagedMirror(
        val delta: RegistryDelta,
        val declarations: ContentDeclarations,
        private val surgeon: RegistrySurgeon,
        private val aliases: AliasConstruction,
        val warnings: List<String>,
        private val diagnostics: ContentDiagnostics,
    ) {
        /**
         * The two callbacks run only inside restore. Any failure during commitInto, errors
         * included, triggers restore and is rethrown; a failure of restore itself is attached as
         * suppressed, so the original cause stays first.
         */
        fun commit(purgeClientMappers: () -> Unit = {}, reinsertLocals: () -> Unit = {}): MirrorSnapshot {
            val snapshot = MirrorSnapshot(delta, surgeon, purgeClientMappers, reinsertLocals)
            try {
                commitInto(snapshot)
                return snapshot
            } catch (failure: Throwable) {
                try {
                    snapshot.restore()
                } catch (restore: Throwable) {
                    failure.addSuppressed(restore)
                }
                throw failure
            }
        }

        /**
         * Mirrors install with three differences: values are built here from wire entries,
         * mutations are recorded on the snapshot for undo, and each rebuilt value must reproduce
         * the wire's durable and extra bytes.
         */
        private fun commitInto(snapshot: MirrorSnapshot) {
            val installed = snapshot.installed
            val kindById = declarations.kinds
            // values gathers constructed values per registry across all sections for the later
            // wiring pass.
            val values = HashMap<String, MutableMap<ContentKey, Any>>()
            for (section in delta.sections) {
                @Suppress("UNCHECKED_CAST")
                val kind = section.kindId?.let { kindById[it] as RegistryKind<Any, Any, Any>? }
                // constructedNow keeps the section's raw-id order, so validation and registration
                // see entries in that order.
                val constructedNow = LinkedHashMap<ContentKey, Any>()
                for (entry in section.entriesInRawIdOrder()) {
                    // Tombstones are registered in this first loop, ahead of the section's active
                    // entries, with tag undos recorded on the snapshot and their wiring deferred
                    // to the end.
                    if (entry.tombstone) {
                        val alias = constructAlias(aliases, section.registryId, entry, installed, surgeon)
                        registerAlias(section, entry, alias, surgeon, installed, null, undo = snapshot)
                        snapshot.deferred += alias.wiring
                        continue
                    }
                    val typedKind = requireNotNull(kind)
                    val declaration = declarations.byRegistry[section.registryId]?.get(entry.key)
                        ?: throw ContentRefusal.kindMissing(typedKind.id, section.registryId, entry.key.namespace)
                    // The wire entry's extra bytes are decoded with the kind's codec before
                    // construction, so malformed extra data fails here.
                    val wireEntry = WireEntry(
                        entry.key,
                        entry.rawId,
                        entry.durable,
                        decodeExtra(typedKind, entry.extra),
                        entry.stateIdBase,
                        entry.stateCount,
                    )
                    // construct receives the local declaration's factory and the objects installed
                    // so far.
                    val value = constructing(surgeon, section.registryId, typedKind.intrusive) {
                        typedKind.construct(wireEntry, declaration.factory, installed)
                    }
                    constructedNow[entry.key] = value
                    // The registered form enters installed before registration, so later entries
                    // of the section can reference it while they are constructed.
                    installed.put(section.registryId, entry.key, typedKind.registered(value))
                    val reExtracted = typedKind.durable(entry.key, value, declarations)
                    // Durable specs are compared by their encoded bytes; both absent counts as
                    // equal, only one absent as a mismatch.
                    if (!bytesEqual(entry.durable?.let { DurableSpec.bytes(it) }, reExtracted?.let { DurableSpec.bytes(it) })) {
                        throw ContentRefusal.shapeMismatch(
                            typedKind.id,
                            entry.key,
                            "wire ${entry.durable} != local $reExtracted",
                        )
                    }
                    // Re-encoding the local value must give exactly the wire's extra bytes, so any
                    // codec round trip that changes the encoding is refused.
                    if (!encodeExtra(typedKind, value).contentEquals(entry.extra)) {
                        throw ContentRefusal.shapeMismatch(typedKind.id, entry.key, "extra bytes differ from the wire")
                    }
                }
                // Validation sees the whole section's constructed values before any of them is
                // registered, so a rejected section registers none of its active entries.
                kind?.validate(constructedNow, declarations)
                for (entry in section.entriesInRawIdOrder()) {
                    if (entry.tombstone) continue
                    val typedKind = requireNotNull(kind)
                    val value = constructedNow.getValue(entry.key)
                    // replacing is false: mirrored entries always extend their registry, as stage
                    // refuses keys that are already present.
                    registerValue(section, entry, typedKind, value, surgeon, installed, replacing = false, undo = snapshot)
                    surgeon.expose(section.registryId, entry.key, typedKind.registered(value), entry.durable)
                }
                values.getOrPut(section.registryId) { HashMap() }.putAll(constructedNow)
                reportStateBand(section, diagnostics)
            }

            proveRegistrySizes(delta, surgeon)

            for (section in delta.sections) {
                @Suppress("UNCHECKED_CAST")
                val kind = section.kindId?.let { kindById[it] as RegistryKind<Any, Any, Any>? }
                for (entry in section.entriesInRawIdOrder()) {
                    if (entry.tombstone) continue
                    val value = values.getValue(section.registryId).getValue(entry.key)
                    for (wiring in requireNotNull(kind).wiring(entry.key, value, installed, surgeon)) {
                        // installWiring records each wiring for undo before installing it, so a
                        // wiring whose install throws partway is still undone on restore.
                        snapshot.installWiring(wiring)
                    }
                }
            }
            // Deferred alias wiring goes last, as in install, and the list is cleared afterwards.
            for (wiring in snapshot.deferred) snapshot.installWiring(wiring)
            snapshot.deferred.clear()
        }
    }

    /**
     * Receives wirings whose undo restore must run; registerValue and mergeTags use it for
     * mutations made outside installWiring.
     */
    interface UndoRecorder {
        fun record(wiring: Wiring)
    }

    class MirrorSnapshot(
        val delta: RegistryDelta,
        private val surgeon: RegistrySurgeon,
        private val purgeClientMappers: () -> Unit,
        private val reinsertLocals: () -> Unit,
    ) : UndoRecorder {
        /**
         * installed starts empty for each snapshot and collects everything commit registers.
         */
        val installed: InstalledObjects = InstalledObjects()
        private val undos = ArrayList<Wiring>()
        internal val deferred = ArrayList<Wiring>()
        /**
         * Set at the start of restore, so a second call returns at once even if the first one
         * threw.
         */
        @Volatile var restored = false
            private set

        internal fun installWiring(wiring: Wiring) {
            undos += wiring
            wiring.install()
        }

        override fun record(wiring: Wiring) {
            undos += wiring
        }

        /**
         * Rollback collects every failure instead of stopping at the first, so each later step
         * still runs.
         */
        fun restore() {
            if (restored) return
            restored = true
            val failures = ArrayList<String>()
            // Wirings are undone newest first, and each must also prove it is undone; an unproven
            // undo counts as a failure.
            for (wiring in undos.asReversed()) {
                try {
                    wiring.undo()
                    if (!wiring.proveUndone()) failures += "${wiring.describe}: undo not proven"
                } catch (failure: Throwable) {
                    failures += "${wiring.describe}: ${failure.javaClass.simpleName}: ${failure.message}"
                }
            }
            undos.clear()
            try {
                purgeClientMappers()
            } catch (failure: Throwable) {
                failures += "client mapper purge: ${failure.message}"
            }
            // Registries are truncated back to the delta's watermarks in sorted id order and then
            // measured; a watermark of 300 must leave exactly 300 entries.
            for ((registryId, watermark) in delta.registryWatermarks.entries.sortedBy { it.key }) {
                val expected = watermark.toInt()
                try {
                    surgeon.truncate(registryId, expected)
                    val actual = surgeon.size(registryId)
                    if (actual != expected) failures += "$registryId restored to $actual, expected $expected"
                } catch (failure: Throwable) {
                    failures += "$registryId truncate: ${failure.message}"
                }
            }
            // State mappers are truncated to their state watermarks and measured the same way.
            for ((registryId, stateWatermark) in delta.stateWatermarks.entries.sortedBy { it.key }) {
                val expected = stateWatermark.toInt()
                try {
                    val mapper = surgeon.stateMapper(registryId)
                    mapper.truncate(expected)
                    if (mapper.size() != expected) failures += "$registryId states restored to ${mapper.size()}, expected $expected"
                } catch (failure: Throwable) {
                    failures += "$registryId states truncate: ${failure.message}"
                }
            }
            try {
                // Client-local entries are reinserted only after all truncation.
                reinsertLocals()
            } catch (failure: Throwable) {
                failures += "client-local reinsert: ${failure.message}"
            }
            // Any recorded failure means the rollback is incomplete, and the refusal states that
            // the session is closed and a restart is required.
            if (failures.isNotEmpty()) {
                throw ContentRefusal(
                    "content.restore-failed",
                    linkedMapOf("failures" to failures.joinToString("; ")),
                    "the session is closed; the client must restart before joining a content server again",
                )
            }
        }
    }

    /**
     * Registries follow KindOrder and kinds within a registry follow KindOrder.kindsOf, so values
     * built earlier are already in objects when later factories run.
     */
    private fun construct(
        declarations: ContentDeclarations,
        surgeon: RegistrySurgeon,
    ): Constructed {
        val objects = InstalledObjects()
        val values = LinkedHashMap<String, MutableMap<ContentKey, Any>>()
        val extracted = LinkedHashMap<String, MutableMap<ContentKey, ExtractedEntry>>()
        val order = KindOrder.sortRegistries(declarations.byRegistry.keys, declarations.kinds.values)
        for (registryId in order) {
            val entries = extracted.getOrPut(registryId) { LinkedHashMap() }
            for (kind in KindOrder.kindsOf(registryId, declarations.kinds.values)) {
                @Suppress("UNCHECKED_CAST")
                val typedKind = kind as RegistryKind<Any, Any, Any>
                val kindValues = LinkedHashMap<ContentKey, Any>()
                for ((key, declaration) in declarations.of(registryId, kind.id)) {
                    val value = constructing(surgeon, registryId, typedKind.intrusive) {
                        typedKind.construct(key, declaration.factory, objects)
                    }
                    // Only the registered form goes into objects, while values keeps the raw
                    // constructed value.
                    objects.put(registryId, key, typedKind.registered(value))
                    values.getOrPut(registryId) { LinkedHashMap() }[key] = value
                    kindValues[key] = value
                }
                // Validation sees all of one kind's values in a registry at once, after all are
                // constructed and before anything is extracted.
                typedKind.validate(kindValues, declarations)
                for ((key, value) in kindValues) {
                    // Each extracted entry carries the durable spec, the encoded extra bytes and a
                    // state count, which is 0 for kinds without states.
                    entries[key] = ExtractedEntry(
                        key,
                        kind,
                        value,
                        typedKind.durable(key, value, declarations),
                        encodeExtra(typedKind, value),
                        if (kind.hasStates) typedKind.states(value).size else 0,
                    )
                }
            }
        }
        return Constructed(extracted, declarations, values)
    }

    /**
     * Only intrusive kinds construct inside surgeon.mutable for the registry; other kinds run the
     * block directly.
     */
    private fun <T> constructing(surgeon: RegistrySurgeon, registryId: String, intrusive: Boolean, block: () -> T): T =
        if (intrusive) surgeon.mutable(registryId, true, block) else block()

    /**
     * Aliases are built inside surgeon.mutable, passing whether the registry is listed in
     * DurableRegistries.INTRUSIVE; the requireNotNull means every tombstone must carry a durable
     * spec to build its alias from.
     */
    private fun constructAlias(
        aliases: AliasConstruction,
        registryId: String,
        entry: RegistryDeltaEntry,
        installed: InstalledObjects,
        surgeon: RegistrySurgeon,
    ): Alias = surgeon.mutable(
        registryId,
        registryId in DurableRegistries.INTRUSIVE,
    ) {
        aliases.alias(registryId, requireNotNull(entry.durable), installed, surgeon)
    }

    /** One entry in a registry: extend at its recorded id, or replace in place. */
    private fun registerValue(
        section: RegistryDeltaSection,
        entry: RegistryDeltaEntry,
        kind: RegistryKind<Any, Any, Any>,
        value: Any,
        surgeon: RegistrySurgeon,
        installed: InstalledObjects,
        replacing: Boolean,
        undo: UndoRecorder?,
    ) {
        val registryId = section.registryId
        val registered = kind.registered(value)
        // Pre-registration wiring is recorded for undo before it is installed, so restore can
        // reverse it even if installing throws.
        kind.beforeRegister(value, surgeon)?.let {
            undo?.record(it)
            it.install()
        }
        // Three placements: in-place replacement of an existing entry, intrusive registration
        // after staging the holder, or direct registration that receives the tags at once.
        val handle = surgeon.mutable(registryId, kind.intrusive) {
            when {
            replacing -> surgeon.replaceInPlace(registryId, entry.key, registered)
            kind.intrusive -> {
                // An intrusive kind must supply a holder; null is refused as invalid content.
                val holder = kind.intrusiveHolder(value)
                    ?: throw ContentRefusal.invalid(kind.id, "${entry.key} is intrusive but intrusiveHolder() returned null")
                surgeon.stageIntrusiveHolder(registryId, registered, holder)
                surgeon.register(registryId, entry.key, registered)
            }
            else -> surgeon.registerDirect(registryId, entry.key, registered, kind.tags(value))
            }
        }
        // The raw id is checked right after registration, before states or tags are touched.
        proveRawId(registryId, entry, surgeon.rawIdOf(registryId, registered))
        installed.put(registryId, entry.key, registered)
        // States are seeded only for kinds with states, and afterStates runs once they are mapped.
        if (kind.hasStates) {
            seedStates(registryId, entry, kind.states(value), surgeon.stateMapper(registryId), replacing)
            kind.afterStates(value)
        }
        // Intrusive registrations get their tags afterwards through mergeTags, while direct
        // registration already took them.
        if (kind.intrusive) mergeTags(registryId, handle, kind.tags(value), surgeon, undo)
    }

    private fun registerAlias(
        section: RegistryDeltaSection,
        entry: RegistryDeltaEntry,
        alias: Alias,
        surgeon: RegistrySurgeon,
        installed: InstalledObjects,
        replaceAt: Int?,
        undo: UndoRecorder? = null,
    ) {
        val registryId = section.registryId
        // An alias counts as intrusive exactly when it carries an intrusive holder.
        val intrusive = alias.intrusiveHolder != null
        val handle = surgeon.mutable(registryId, intrusive) {
            when {
            // A non-null replaceAt selects in-place replacement and makes seedStates replace
            // rather than append; its value is not used otherwise.
            replaceAt != null -> surgeon.replaceInPlace(registryId, entry.key, alias.value)
            intrusive -> {
                surgeon.stageIntrusiveHolder(registryId, alias.value, requireNotNull(alias.intrusiveHolder))
                surgeon.register(registryId, entry.key, alias.value)
            }
            else -> surgeon.registerDirect(registryId, entry.key, alias.value, alias.tags)
            }
        }
        // The alias is handed its registry handle before its raw id is proven.
        alias.onRegistered(handle)
        proveRawId(registryId, entry, surgeon.rawIdOf(registryId, alias.value))
        installed.put(registryId, entry.key, alias.value)
        // Alias states are seeded when the entry records a state id base, independent of any kind.
        if (entry.stateIdBase != null) {
            seedStates(registryId, entry, alias.states, surgeon.stateMapper(registryId), replaceAt != null)
            alias.afterStates()
        }
        if (intrusive) mergeTags(registryId, handle, alias.tags, surgeon, undo)
    }

    /**
     * Tags are bound in one call, then merged one at a time in sorted order, with an undo recorded
     * just before each merge.
     */
    private fun mergeTags(registryId: String, handle: Any, tags: Set<String>, surgeon: RegistrySurgeon, undo: UndoRecorder?) {
        if (tags.isEmpty()) return
        surgeon.bindTags(registryId, handle, tags)
        for (tag in tags.sorted()) {
            undo?.record(object : Wiring {
                override val describe = "tag $tag in $registryId"
                // install does nothing because the merge happens directly below; this object
                // exists only to undo and prove removal.
                override fun install() = Unit
                override fun undo() {
                    surgeon.removeFromTag(registryId, tag, handle)
                }
                // The proof compares by identity against the exact handle that was merged.
                override fun proveUndone(): Boolean = surgeon.tagMembers(registryId, tag).none { it === handle }
            })
            surgeon.mergeTag(registryId, tag, listOf(handle))
        }
    }

    private fun seedStates(
        registryId: String,
        entry: RegistryDeltaEntry,
        states: List<Any>,
        mapper: StateMapper,
        replacing: Boolean,
    ) {
        // An entry reaching here must carry both state fields.
        val base = requireNotNull(entry.stateIdBase)
        val count = requireNotNull(entry.stateCount)
        // The live state list must have exactly the recorded count.
        if (states.size != count) throw ContentRefusal.stateBandDrift(registryId, entry.key, base, count, states.size)
        // Each state must end up at base plus its index. Example: base 40, count 3 and mapper size
        // 40 append the three unknown states at 40, 41 and 42.
        for ((index, state) in states.withIndex()) {
            val expected = base + index
            val actual = mapper.idOf(state)
            if (actual != expected) {
                // -1 means the mapper does not know the state yet.
                if (actual == -1) {
                    if (replacing) {
                        // When replacing, the target id must already exist; with size 41, ids up
                        // to 40 can be replaced.
                        if (mapper.size() <= expected) {
                            throw ContentRefusal.stateBandDrift(registryId, entry.key, base, count, mapper.size())
                        }
                        mapper.replaceAt(expected, state)
                    } else {
                        // When appending, the mapper must end exactly at the expected id, so with
                        // base 40 a mapper of size 41 is refused.
                        if (mapper.size() != expected) {
                            throw ContentRefusal.stateBandDrift(registryId, entry.key, base, count, mapper.size())
                        }
                        mapper.add(state)
                    }
                    continue
                }
                // A state already mapped at a different id is refused as state band drift.
                throw ContentRefusal.stateBandDrift(registryId, entry.key, base, count, actual)
            }
        }
    }

    /** The wire contract: every entry must land at the id the delta recorded. */
    private fun proveRawId(registryId: String, entry: RegistryDeltaEntry, actual: Int) {
        if (actual != entry.rawId) throw ContentRefusal.rawIdDrift(registryId, entry.key, entry.rawId, actual)
    }

    /** The wire contract again, at section granularity: the registry ends here, nowhere else. */
    private fun proveRegistrySizes(delta: RegistryDelta, surgeon: RegistrySurgeon) {
        for ((registryId, watermark) in delta.registryWatermarks) {
            // Example: registry watermark 100 and 4 delta entries for it require a size of 104.
            val expected = watermark.toInt() + delta.entriesOf(registryId).size
            val actual = surgeon.size(registryId)
            if (actual != expected) throw ContentRefusal.watermarkDrift(registryId, expected, actual)
        }
        for ((registryId, watermark) in delta.stateWatermarks) {
            // State size grows by the sum of the entries' state counts, a missing count adding 0.
            val expected = watermark.toInt() + delta.entriesOf(registryId).sumOf { it.stateCount ?: 0 }
            val actual = surgeon.stateMapper(registryId).size()
            if (actual != expected) throw ContentRefusal.watermarkDrift("$registryId states", expected, actual)
        }
    }

    private fun reportStateBand(section: RegistryDeltaSection, diagnostics: ContentDiagnostics) {
        if (!section.hasStates) return
        val ordered = section.entriesInRawIdOrder()
        // The reported band starts at the lowest state id base and spans the section's total state
        // count.
        val base = ordered.minOf { requireNotNull(it.stateIdBase) }
        val count = ordered.sumOf { requireNotNull(it.stateCount) }
        diagnostics.emit(
            ContentDiagnostics.stateBand(
                section.registryId,
                section.kindId,
                base,
                count,
                ordered.size,
            ),
        )
    }

    private fun encodeExtra(kind: RegistryKind<Any, Any, Any>, value: Any): ByteArray {
        // The output is bounded only by Int.MAX_VALUE.
        val output = BoundedOutput(Int.MAX_VALUE)
        kind.extraCodec.encode(kind.extra(value), output)
        return output.toByteArray()
    }

    private fun decodeExtra(kind: RegistryKind<Any, Any, Any>, bytes: ByteArray): Any {
        val input = BoundedInput.wrapForCodec(bytes, bytes.size, Int.MAX_VALUE)
        // The decoded value is returned only after requireExhausted passes on the same input.
        return kind.extraCodec.decode(input).also { input.requireExhausted() }
    }

    /**
     * Two nulls are equal, a single null is not, and two arrays compare by content.
     */
    private fun bytesEqual(left: ByteArray?, right: ByteArray?): Boolean =
        if (left != null && right != null) left.contentEquals(right) else left == right
}
