/*
 * Edits the client's built-in registries in place through reflected private fields and method
 * handles of MappedRegistry, Holder.Reference, HolderSet.Named, IdMapper and
 * DataComponentInitializers, so entries can be registered, tagged, cut back to a watermark and
 * moved to other raw ids. Each RegistrySurgeon override turns a registry id string into a built-in
 * registry and hands it to a private generic helper that reads or writes the registry's parallel
 * tables (byId, toId, byValue, byKey, byLocation, registrationInfos) together. The nested Mirror
 * runs one session: stage lifts client-local entries above each watermark out of the way, commit
 * re-slots them above the delta's entries, and restore rolls back and checks every lifted entry is
 * back at its expected raw id. stagingMaps is shared across calls and guarded by synchronizing on
 * itself.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.ContentDiagnostics
import dev.marrow.modulo.engine.ContentEngine
import dev.marrow.modulo.engine.DurableRegistries
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.InstalledObjects
import dev.marrow.modulo.engine.RegistrySurgeon
import dev.marrow.modulo.engine.StateMapper
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.game.GameAliases
import dev.marrow.modulo.engine.game.alias.DataFixerSchemaValidation
import it.unimi.dsi.fastutil.objects.Reference2IntMap
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.reflect.Field
import java.util.Collections
import java.util.IdentityHashMap
import java.util.function.BiConsumer
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.IdMapper
import net.minecraft.core.MappedRegistry
import net.minecraft.core.RegistrationInfo
import net.minecraft.core.Registry
import net.minecraft.core.RegistryAccess
import net.minecraft.core.component.DataComponentInitializers
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.material.Fluid
import org.slf4j.LoggerFactory
import org.slf4j.Logger

/**
 * The client's registry surgeon. Reaches into `MappedRegistry`, `Holder.Reference`, `HolderSet` and `IdMapper`
 * internals through reflection to register, tag, truncate and re-slot entries on the client mirror.
 */
public object ClientRegistrySurgeon : RegistrySurgeon {
    /**
     * These tables index the same entries several ways; truncate, extractClientLocal and
     * reinsertClientLocal edit all of them per entry, because a registry whose tables disagree
     * gives different answers by id, key, location and value.
     */
    private val byIdField: Field = ImplStatics.field(MappedRegistry::class.java, "byId")
    private val toIdField: Field = ImplStatics.field(MappedRegistry::class.java, "toId")
    private val byValueField: Field = ImplStatics.field(MappedRegistry::class.java, "byValue")
    private val byKeyField: Field = ImplStatics.field(MappedRegistry::class.java, "byKey")
    private val byLocationField: Field = ImplStatics.field(MappedRegistry::class.java, "byLocation")
    private val registrationInfosField: Field = ImplStatics.field(MappedRegistry::class.java, "registrationInfos")
    private val frozenTagsField: Field = ImplStatics.field(MappedRegistry::class.java, "frozenTags")
    /**
     * Cleared only while a mutable block runs and set back in a finally, so a registry that was
     * frozen is frozen again even when the block throws.
     */
    private val frozenField: Field = ImplStatics.field(MappedRegistry::class.java, "frozen")
    /**
     * May be null; withMutable installs a staging map while it is null, and stageIntrusiveHolder
     * throws when it finds null.
     */
    private val unregisteredIntrusiveHoldersField: Field =
        ImplStatics.field(MappedRegistry::class.java, "unregisteredIntrusiveHolders")
    /**
     * Its declared type is private, so the value is kept as Any and only reached through the
     * method handles below.
     */
    private val allTagsField: Field = ImplStatics.field(MappedRegistry::class.java, "allTags")

    // Handles on the private tag-set type held in `allTags`.
    private val tagSetLookup: MethodHandles.Lookup =
        MethodHandles.privateLookupIn(allTagsField.type, MethodHandles.lookup())
    /**
     * forEach is only called after this handle reports the set bound; every bound-view walk in
     * this object checks it first.
     */
    private val tagSetIsBound: MethodHandle =
        tagSetLookup.unreflect(allTagsField.type.getDeclaredMethod("isBound"))
    private val tagSetForEach: MethodHandle =
        tagSetLookup.unreflect(
            allTagsField.type.getDeclaredMethod("forEach", java.util.function.BiConsumer::class.java),
        )
    /**
     * Builds a new tag set from a plain map; pruneTags and refreshSyncedTagSnapshot replace
     * allTags whole with its result instead of editing the old set.
     */
    private val tagSetFromMap: MethodHandle =
        tagSetLookup.unreflect(allTagsField.type.getDeclaredMethod("fromMap", Map::class.java))

    /**
     * Replaces the named set's contents with the given list; pruneTags uses it to rebind a set
     * without its unregistered members.
     */
    private val namedBind: MethodHandle =
        MethodHandles
            .privateLookupIn(HolderSet.Named::class.java, MethodHandles.lookup())
            .unreflect(HolderSet.Named::class.java.getDeclaredMethod("bind", List::class.java))
    private val referenceLookup: MethodHandles.Lookup =
        MethodHandles.privateLookupIn(Holder.Reference::class.java, MethodHandles.lookup())
    /**
     * Replaces the reference's whole tag set, so callers that add or remove one tag pass the full
     * new set.
     */
    private val referenceBindTags: MethodHandle =
        referenceLookup.unreflect(Holder.Reference::class.java.getDeclaredMethod("bindTags", java.util.Collection::class.java))
    /**
     * Sets the reference's value directly; used only on the direct registration path.
     */
    private val referenceBindValue: MethodHandle =
        referenceLookup.unreflect(Holder.Reference::class.java.getDeclaredMethod("bindValue", Any::class.java))
    /**
     * Read raw so a reference whose tag set was never bound (null) can be told apart from one
     * bound to an empty set.
     */
    private val referenceTags: Field = ImplStatics.field(Holder.Reference::class.java, "tags")

    /**
     * The live initializer list; dropItemInitializersAboveWatermark removes item entries from it
     * through this field.
     */
    private val initializersField: Field =
        ImplStatics.field(DataComponentInitializers::class.java, "initializers")
    private val initializerKey: Field =
        ImplStatics.field(ImplStatics.type("net.minecraft.core.component.DataComponentInitializers\$InitializerEntry"), "key")

    /**
     * idToT and tToId are kept in step by replaceStateAt and truncateStates; nextId is reset to
     * the watermark when the list is cut back.
     */
    private val idToTField: Field = ImplStatics.field(IdMapper::class.java, "idToT")
    private val tToIdField: Field = ImplStatics.field(IdMapper::class.java, "tToId")
    private val nextIdField: Field = ImplStatics.field(IdMapper::class.java, "nextId")

    /**
     * Per-registry maps installed as `unregisteredIntrusiveHolders` while a registry without one is held mutable,
     * so intrusive holders can be staged into it.
     */
    private val stagingMaps = IdentityHashMap<Registry<*>, IdentityHashMap<Any, Holder.Reference<Any>>>()

    /**
     * Field.get hands back the registry's own collection object, so every write through these
     * getters changes the registry itself.
     */
    private fun <T : Any> getRegistryById(registry: MappedRegistry<T>): MutableList<Holder.Reference<T>> =
        byIdField.get(registry) as MutableList<Holder.Reference<T>>

    private fun <T : Any> getRegistryToId(registry: MappedRegistry<T>): Reference2IntMap<T> =
        toIdField.get(registry) as Reference2IntMap<T>

    private fun <T : Any> getRegistryByValue(registry: MappedRegistry<T>): MutableMap<T, Holder.Reference<T>> =
        byValueField.get(registry) as MutableMap<T, Holder.Reference<T>>

    private fun <T : Any> getRegistryByKey(registry: MappedRegistry<T>): MutableMap<ResourceKey<T>, Holder.Reference<T>> =
        byKeyField.get(registry) as MutableMap<ResourceKey<T>, Holder.Reference<T>>

    private fun <T : Any> getRegistryByLocation(
        registry: MappedRegistry<T>,
    ): MutableMap<Identifier, Holder.Reference<T>> = byLocationField.get(registry) as MutableMap<Identifier, Holder.Reference<T>>

    private fun <T : Any> getRegistryRegistrationInfos(
        registry: MappedRegistry<T>,
    ): MutableMap<ResourceKey<T>, RegistrationInfo> =
        registrationInfosField.get(registry) as MutableMap<ResourceKey<T>, RegistrationInfo>

    private fun <T : Any> getRegistryFrozenTags(registry: MappedRegistry<T>): MutableMap<TagKey<T>, HolderSet.Named<T>> =
        frozenTagsField.get(registry) as MutableMap<TagKey<T>, HolderSet.Named<T>>

    private fun getRegistryFrozen(registry: MappedRegistry<*>): Boolean = frozenField.getBoolean(registry)

    private fun setRegistryFrozen(
        registry: MappedRegistry<*>,
        value: Boolean,
    ) {
        frozenField.setBoolean(registry, value)
    }

    private fun <T : Any> getRegistryUnregisteredIntrusiveHolders(
        registry: MappedRegistry<T>,
    ): MutableMap<T, Holder.Reference<T>>? =
        unregisteredIntrusiveHoldersField.get(registry) as MutableMap<T, Holder.Reference<T>>?

    private fun <T : Any> setRegistryUnregisteredIntrusiveHolders(
        registry: MappedRegistry<T>,
        value: MutableMap<T, Holder.Reference<T>>?,
    ) {
        unregisteredIntrusiveHoldersField.set(registry, value)
    }

    /**
     * Returned as Any because the tag-set class is private; pass it only to the tag-set handles or
     * back to setRegistryAllTags.
     */
    private fun getRegistryAllTags(registry: MappedRegistry<*>): Any = allTagsField.get(registry)

    private fun setRegistryAllTags(
        registry: MappedRegistry<*>,
        value: Any,
    ) {
        allTagsField.set(registry, value)
    }

    /**
     * MethodHandle.invoke returns an Object here, so the boxed result is cast to Boolean.
     */
    private fun tagsBound(tags: Any): Boolean = tagSetIsBound.invoke(tags) as Boolean

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> forEachTag(
        registry: MappedRegistry<T>,
        action: (TagKey<T>, HolderSet.Named<T>) -> Unit,
    ) {
        // Wraps the Kotlin lambda in a BiConsumer because the reflected forEach takes exactly that
        // parameter type.
        tagSetForEach.invoke(
            getRegistryAllTags(registry),
            BiConsumer<TagKey<T>, HolderSet.Named<T>> { key, named -> action(key, named) },
        )
    }

    private fun tagSet(map: Map<*, *>): Any = tagSetFromMap.invoke(map) as Any

    private fun <T : Any> getStatesById(mapper: IdMapper<T>): MutableList<T> =
        idToTField.get(mapper) as MutableList<T>

    private fun <T : Any> getStateIds(mapper: IdMapper<T>): Reference2IntMap<T> =
        tToIdField.get(mapper) as Reference2IntMap<T>

    /**
     * Returns false for an id this build lacks; every other override goes through registry(),
     * which throws RegistryRestoreException instead.
     */
    override fun hasRegistry(registryId: String): Boolean = find(registryId) != null

    override fun size(registryId: String): Int = registry(registryId).size()

    override fun get(
        registryId: String,
        key: ContentKey,
    ): Any? {
        val registry = registry(registryId)
        val identifier = identifier(key)
        // containsKey is tested first so a missing key yields null rather than whatever getValue
        // returns for an absent id.
        return if (registry.containsKey(identifier)) registry.getValue(identifier) else null
    }

    override fun rawIdOf(
        registryId: String,
        value: Any,
    ): Int = rawIdOf(registry(registryId), value)

    override fun <R> mutable(
        registryId: String,
        intrusive: Boolean,
        block: () -> R,
    ): R {
        val registry = registry(registryId)
        // The intrusive path also opens the staging window for intrusive holders and runs the
        // block with data-fixer schema validation disabled; the direct path only clears the frozen
        // flag.
        return if (intrusive) withMutable(registry, block) else withMutableDirect(registry, block)
    }

    override fun stageIntrusiveHolder(
        registryId: String,
        value: Any,
        handle: Any,
    ) {
        // Only works while the registry has an intrusive map, which for most callers means inside
        // mutable(registryId, intrusive = true); otherwise it throws.
        @Suppress("UNCHECKED_CAST")
        stageIntrusiveHolder(registry(registryId) as Registry<Any>, value, handle as Holder.Reference<Any>)
    }

    override fun register(
        registryId: String,
        key: ContentKey,
        value: Any,
    ): Any {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>
        // Returns the Holder.Reference from registerForHolder, which later calls take back as an
        // opaque handle.
        return registerAndBind(registry, resourceKey(registry, key), value)
    }

    override fun registerDirect(
        registryId: String,
        key: ContentKey,
        value: Any,
        tags: Set<String>,
    ): Any {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>
        // Registers, binds the value onto the reference and gives it an empty tag set if it had
        // none.
        val reference = registerDirectAndBind(registry, resourceKey(registry, key), value)
        if (tags.isNotEmpty()) {
            // Only a non-empty set is bound, replacing the empty set bound just before; each name
            // is parsed into a TagKey of this registry, e.g. "minecraft:logs".
            bindTags(reference, tags.mapTo(HashSet()) { tagKey(registry, it) })
        }
        return reference
    }

    override fun replaceInPlace(
        registryId: String,
        key: ContentKey,
        value: Any,
    ): Any =
        throw UnsupportedOperationException(
            "replaceInPlace is an authority operation; the client mirror never replaces $key in $registryId",
        )

    override fun truncate(
        registryId: String,
        watermark: Int,
    ) {
        // Removes every entry whose raw id is at or above the watermark; see the private overload
        // for the checks.
        truncate(registry(registryId), watermark)
    }

    override fun bindTags(
        registryId: String,
        handle: Any,
        tags: Set<String>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>
        // Replaces the handle's whole tag set with the given names; tags it had that are not
        // listed are dropped from the holder's own set.
        @Suppress("UNCHECKED_CAST")
        bindTags(
            handle as Holder.Reference<Any>,
            tags.mapTo(HashSet()) { tagKey(registry, it) },
        )
    }

    override fun mergeTag(
        registryId: String,
        tag: String,
        handles: List<Any>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>

        @Suppress("UNCHECKED_CAST")
        val holders = handles.map { it as Holder<Any> }
        // The handles must be Holder.Reference instances; mergeRegistryTag casts each one.
        mergeRegistryTag(registry, tagKey(registry, tag), holders)
    }

    override fun removeFromTag(
        registryId: String,
        tag: String,
        handle: Any,
    ) {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>

        @Suppress("UNCHECKED_CAST")
        removeFromRegistryTag(registry, tagKey(registry, tag), handle as Holder<Any>)
    }

    override fun tagMembers(
        registryId: String,
        tag: String,
    ): List<Any> {
        @Suppress("UNCHECKED_CAST")
        val registry = registry(registryId) as Registry<Any>
        return registryTagMembers(registry, tagKey(registry, tag))
    }

    /**
     * Only the block and fluid registries carry a state id table; any other id throws.
     */
    override fun stateMapper(registryId: String): StateMapper =
        when (registryId) {
            "minecraft:block" -> IdMapperStates(Block.BLOCK_STATE_REGISTRY)
            "minecraft:fluid" -> IdMapperStates(Fluid.FLUID_STATE_REGISTRY)
            else -> throw RegistryRestoreException("Registry $registryId has no secondary state mapper")
        }

    override fun expose(
        registryId: String,
        key: ContentKey,
        value: Any,
        durable: DurableSpec?,
    ) = Unit // nothing consumes the binding here

    /** Hands [hook] the frozen registry access built from the built-in registry of registries, immediately. */
    override fun afterDynamicRegistries(hook: (Any) -> Unit) {
        // Runs the hook right away with an access built from the built-in registry of registries,
        // before returning.
        hook(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY))
    }

    private fun find(registryId: String): Registry<*>? = BuiltInRegistries.REGISTRY.getValue(Identifier.parse(registryId))

    /**
     * Internal so Mirror can resolve ids; throws for ids this build lacks, unlike find.
     */
    internal fun registry(registryId: String): Registry<*> =
        find(registryId) ?: throw RegistryRestoreException("Registry $registryId is not in this build")

    private fun identifier(key: ContentKey): Identifier = Identifier.fromNamespaceAndPath(key.namespace, key.path)

    private fun <T : Any> resourceKey(
        registry: Registry<T>,
        key: ContentKey,
    ): ResourceKey<T> = ResourceKey.create(registry.key(), identifier(key))

    /**
     * The tag string is parsed as a full namespaced id; the registry supplies only the tag's
     * registry key.
     */
    private fun <T : Any> tagKey(
        registry: Registry<T>,
        tag: String,
    ): TagKey<T> = TagKey.create(registry.key(), Identifier.parse(tag))

    // Forgets staged intrusive holders whose value never made it into the registry.
    internal fun dropStagedHoldersNotIn(registry: Registry<*>) {
        // Nothing to drop when the registry never had a staging map from withMutable.
        val staging = synchronized(stagingMaps) { stagingMaps[registry] } ?: return
        val mapped = mappedRegistry(registry)
        // A staged value is kept only while byValue still maps it; the removal runs under the lock
        // because withMutable may hand the same map out at any time.
        synchronized(stagingMaps) { staging.keys.removeIf { value -> value !in getRegistryByValue(mapped) } }
    }

    // Every tag name the registry knows, frozen and bound.
    internal fun namedTags(registry: Registry<*>): Set<TagKey<*>> = namedTags(mappedRegistry(registry))

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> namedTags(mapped: MappedRegistry<T>): Set<TagKey<*>> {
        // Copies the frozen keys so adding bound keys does not write into the registry's own map.
        val keys: HashSet<TagKey<*>> = HashSet(getRegistryFrozenTags(mapped).keys)
        if (tagsBound(getRegistryAllTags(mapped))) forEachTag(mapped) { key, _ -> keys.add(key) }
        return keys
    }

    /**
     * Removes entries that are no longer registered from every bound tag, then drops tags not in [keep] that ended
     * up bound and empty.
     */
    internal fun dropRetiredFromTags(
        registry: Registry<*>,
        keep: Set<TagKey<*>>,
    ) = pruneTags(mappedRegistry(registry), keep)

    /**
     * First rebinds every bound named set without its unregistered members, then removes tags that
     * are now empty, bound and not in keep from the frozen map and, when bound, from allTags.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> pruneTags(
        mapped: MappedRegistry<T>,
        keep: Set<TagKey<*>>,
    ) {
        // The same named set can appear in both the frozen and the bound views; prune each one once.
        val pruned = Collections.newSetFromMap<HolderSet.Named<T>>(IdentityHashMap())
        fun prune(named: HolderSet.Named<T>) {
            // add returns false for a set already seen, which stops the second visit when both
            // views hold the same set.
            if (!pruned.add(named) || !named.isBound) return
            val resolved: List<Holder<T>> = named.stream().toList()
            // Leaves a set untouched when nothing in it was removed, so unaffected tags are not
            // rebound.
            if (resolved.all { holder -> isRegistered(mapped, holder) }) return
            // Example: a set [a, b, c] where b was truncated away is rebound to [a, c], keeping
            // the order of the rest.
            namedBind.invoke(named, resolved.filter { holder -> isRegistered(mapped, holder) })
        }
        getRegistryFrozenTags(mapped).values.forEach(::prune)
        if (tagsBound(getRegistryAllTags(mapped))) forEachTag(mapped) { _, named -> prune(named) }
        // A tag counts as created by the session when it was absent from the baseline, is bound
        // and ends up empty; tags present before commit are never removed here, even when empty.
        fun created(
            key: TagKey<T>,
            named: HolderSet.Named<T>,
        ) = key !in keep && named.isBound && named.size() == 0
        // Chosen from the frozen map only; the bound view is checked separately below.
        val removing: Set<TagKey<T>> =
            getRegistryFrozenTags(mapped)
                .filter { (key, named) -> created(key, named) }
                .keys
        // Nothing to take out of the frozen map and no bound view to rebuild, so the tables stay
        // as they are.
        if (removing.isEmpty() && !tagsBound(getRegistryAllTags(mapped))) return
        getRegistryFrozenTags(mapped).keys.removeAll(removing)
        if (tagsBound(getRegistryAllTags(mapped))) {
            // Rebuilds the bound view without removed or created-and-empty tags; allTags is only
            // replaced when at least one tag was dropped.
            val remaining = mutableMapOf<TagKey<T>, HolderSet.Named<T>>()
            var dropped = false
            forEachTag(mapped) { key, named ->
                if (key in removing || created(key, named)) {
                    dropped = true
                } else {
                    remaining[key] = named
                }
            }
            if (dropped) setRegistryAllTags(mapped, tagSet(remaining))
        }
    }

    // Only references can be checked against the registry; any other holder counts as registered.
    private fun <T : Any> isRegistered(
        mapped: MappedRegistry<T>,
        holder: Holder<T>,
    ): Boolean =
        when (holder) {
            is Holder.Reference -> getRegistryByKey(mapped)[holder.key()] === holder
            else -> true
        }

    private fun <T : Any, R> withMutable(
        registry: Registry<T>,
        block: () -> R,
    ): R {
        val mapped = mappedRegistry(registry)
        // Both the frozen flag and the previous intrusive map, which may be null, are captured so
        // the finally can put back exactly what was there.
        val wasFrozen = getRegistryFrozen(mapped)
        val previousIntrusive = getRegistryUnregisteredIntrusiveHolders(mapped)
        if (wasFrozen) setRegistryFrozen(mapped, false)
        // A registry without an intrusive staging map gets this registry's own map for the duration of the block.
        if (previousIntrusive == null) {
            // getOrPut reuses the registry's map across blocks, so holders staged in one block
            // stay staged until dropStagedHoldersNotIn prunes them.
            val map = synchronized(stagingMaps) { stagingMaps.getOrPut(registry) { IdentityHashMap() } }
            @Suppress("UNCHECKED_CAST")
            setRegistryUnregisteredIntrusiveHolders(mapped, map as MutableMap<T, Holder.Reference<T>>)
        }
        try {
            // The block runs with data-fixer schema validation disabled.
            return DataFixerSchemaValidation.disabled(block)
        } finally {
            // Puts back the previous intrusive map, null included, so the staging map is installed
            // only during the block.
            setRegistryUnregisteredIntrusiveHolders(mapped, previousIntrusive)
            if (wasFrozen) setRegistryFrozen(mapped, true)
        }
    }

    private fun <T : Any, R> withMutableDirect(
        registry: Registry<T>,
        block: () -> R,
    ): R {
        val mapped = mappedRegistry(registry)
        val wasFrozen = getRegistryFrozen(mapped)
        if (wasFrozen) setRegistryFrozen(mapped, false)
        try {
            // Unlike withMutable, this neither installs an intrusive map nor disables schema
            // validation.
            return block()
        } finally {
            if (wasFrozen) setRegistryFrozen(mapped, true)
        }
    }

    /**
     * Binds an empty tag set when registration left the reference's tags null, so later tag reads
     * and bindTags calls find a set.
     */
    private fun <T : Any> registerAndBind(
        registry: Registry<T>,
        key: ResourceKey<T>,
        value: T,
    ): Holder.Reference<T> =
        Registry.registerForHolder(registry, key, value).also { reference ->
            // bind an empty tag set only when the reference has none yet
            if (referenceTags.get(reference) == null) bindTags(reference, emptySet())
        }

    private fun <T : Any> stageIntrusiveHolder(
        registry: Registry<T>,
        value: T,
        holder: Holder.Reference<T>,
    ) {
        val registryUnregisteredIntrusiveHolders =
            getRegistryUnregisteredIntrusiveHolders(mappedRegistry(registry))
                ?: throw RegistryRestoreException("Registry ${registry.key()} has no intrusive staging window")
        // putIfAbsent keeps the first holder staged for a value; staging the same value again does
        // not replace it.
        registryUnregisteredIntrusiveHolders.putIfAbsent(value, holder)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> bindTags(
        reference: Holder.Reference<T>,
        tags: Set<TagKey<T>>,
    ) {
        referenceBindTags.invoke(reference, tags)
    }

    /**
     * Adds [holders] to the tag, adds the tag to each holder's own tag set, and refreshes the bound tag snapshot.
     */
    private fun <T : Any> mergeRegistryTag(
        registry: Registry<T>,
        tagKey: TagKey<T>,
        holders: List<Holder<T>>,
    ) {
        val mapped = mappedRegistry(registry)
        @Suppress("UNCHECKED_CAST")
        val merged = (registryTagMembers(registry, tagKey) + holders).distinct()
        // The tag is rebound under withMutableDirect, so a frozen registry is briefly unfrozen and
        // frozen again.
        withMutableDirect(registry) { mapped.bindTags(mapOf(tagKey to merged)) }
        holders.forEach { holder ->
            holder as Holder.Reference<T>
            // The holder's own tag set gets the tag added, keeping the holder's view and the tag's
            // member list in step.
            bindTags(holder, (holder.tags().toList() + tagKey).toSet())
        }
        // Runs last so the bound snapshot picks up the named set as just rebound.
        refreshSyncedTagSnapshot(registry, tagKey)
    }

    private fun <T : Any> removeFromRegistryTag(
        registry: Registry<T>,
        tagKey: TagKey<T>,
        holder: Holder<T>,
    ) {
        val mapped = mappedRegistry(registry)
        // Members are dropped by identity; the rest keep their order.
        val remaining = registryTagMembers(registry, tagKey).filter { it !== holder }
        withMutableDirect(registry) { mapped.bindTags(mapOf(tagKey to remaining)) }
        // Only a reference has its own tag set adjusted; any other holder is removed from the
        // tag's member list only.
        if (holder is Holder.Reference<T>) bindTags(holder, (holder.tags().toList() - tagKey).toSet())
        refreshSyncedTagSnapshot(registry, tagKey)
    }

    // Reads the live tag first and falls back to the frozen one.
    private fun <T : Any> registryTagMembers(
        registry: Registry<T>,
        tagKey: TagKey<T>,
    ): List<Holder<T>> {
        val mapped = mappedRegistry(registry)
        // If reading the live tag throws or finds nothing, the frozen named set is used, and an
        // absent tag yields an empty list.
        return runCatching {
            mapped.get(tagKey).map { it.stream().toList() }.orElse(null)
        }.getOrNull() ?: getRegistryFrozenTags(mapped)[tagKey]?.stream()?.toList() ?: emptyList()
    }

    private fun <T : Any> refreshSyncedTagSnapshot(
        registry: Registry<T>,
        tagKey: TagKey<T>,
    ) {
        val mapped = mappedRegistry(registry)
        // Tags absent from the frozen map are left as they are.
        val named = getRegistryFrozenTags(mapped)[tagKey] ?: return
        val snapshot =
            runCatching {
                HashMap<TagKey<T>, HolderSet.Named<T>>().also { map ->
                    mapped.tags.forEach { tag -> map[tag.key()] = tag }
                }
            }.getOrNull() ?: return
        // The entry for this tag is overwritten with the frozen named set, then the whole snapshot
        // becomes the new allTags.
        snapshot[tagKey] = named
        setRegistryAllTags(mapped, tagSet(snapshot))
    }

    private fun <T : Any> registerDirectAndBind(
        registry: Registry<T>,
        key: ResourceKey<T>,
        value: T,
    ): Holder.Reference<T> =
        Registry.registerForHolder(registry, key, value).also { reference ->
            referenceBindValue.invoke(reference, value)
            // bind an empty tag set only when the reference has none yet
            if (referenceTags.get(reference) == null) bindTags(reference, emptySet())
        }

    private fun truncate(
        registry: Registry<*>,
        watermark: Int,
    ) {
        val mapped = mappedRegistry(registry)
        val byId = getRegistryById(mapped)
        // A registry smaller than its watermark cannot be cut back to it, so the restore fails
        // rather than leaving it short.
        if (byId.size < watermark) throw RegistryRestoreException("Registry ${registry.key()} shrank below its watermark: ${byId.size} < $watermark")
        // Removes from the tail, e.g. size 105 and watermark 100 removes raw ids 104, 103, 102,
        // 101 and 100 in that order.
        while (byId.size > watermark) {
            val reference =
                byId.removeLast()
                    ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null tail entry")
            @Suppress("UNCHECKED_CAST")
            val value = reference.value() as Any
            getRegistryToId(mapped).removeInt(value)
            // byValue, byKey and byLocation must each still hold the removed entry; a missing one
            // means the tables had drifted apart.
            if (getRegistryByValue(mapped).remove(value) == null) throw RegistryRestoreException("Registry ${registry.key()} lost a byValue entry")
            if (getRegistryByKey(mapped).remove(reference.key()) == null) throw RegistryRestoreException("Registry ${registry.key()} lost a byKey entry")
            if (getRegistryByLocation(mapped).remove(reference.key().identifier()) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byLocation entry")
            }
            // Registration info may be absent, so its removal is not checked.
            getRegistryRegistrationInfos(mapped).remove(reference.key())
        }
        // Final check that the registry reports exactly the watermark size.
        if (registry.size() != watermark) throw RegistryRestoreException("Registry ${registry.key()} restored to ${registry.size()}, expected $watermark")
    }

    /** The entries above [watermark], in raw-id order, read without modifying the registry. */
    private fun clientLocalTail(
        registry: Registry<*>,
        watermark: Int,
    ): List<Holder.Reference<*>> {
        val mapped = mappedRegistry(registry)
        val byId = getRegistryById(mapped)
        // Example: watermark 100 and size 103 yields the references at raw ids 100, 101 and 102;
        // size 100 or less yields an empty list.
        if (byId.size <= watermark) return emptyList()
        return (watermark until byId.size).map { index ->
            byId[index]
                ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null entry at $index")
        }
    }

    /**
     * Removes every entry above [watermark] from all of the registry's tables and returns them in raw-id order.
     */
    private fun extractClientLocal(
        registry: Registry<*>,
        watermark: Int,
    ): List<ExtractedClientLocal> {
        val mapped = mappedRegistry(registry)
        val byId = getRegistryById(mapped)
        if (byId.size < watermark) {
            throw RegistryRestoreException("Registry ${registry.key()} shrank below its watermark: ${byId.size} < $watermark")
        }
        return buildList {
            while (byId.size > watermark) {
                val reference = byId.removeLast() ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null tail entry")
                // After removeLast the list size equals the index the entry held, e.g. size 103
                // gives raw id 102.
                val originalRawId = byId.size
                @Suppress("UNCHECKED_CAST")
                val value = reference.value() as Any
                // removeInt returns the id toId held for the value; it must match the list
                // position or the tables disagree.
                if (getRegistryToId(mapped).removeInt(value) != originalRawId) {
                    throw RegistryRestoreException("Registry ${registry.key()} raw-id table disagrees with the id list at $originalRawId")
                }
                if (getRegistryByValue(mapped).remove(value) == null) {
                    throw RegistryRestoreException("Registry ${registry.key()} lost a byValue entry")
                }
                if (getRegistryByKey(mapped).remove(reference.key()) == null) {
                    throw RegistryRestoreException("Registry ${registry.key()} lost a byKey entry")
                }
                if (getRegistryByLocation(mapped).remove(reference.key().identifier()) == null) {
                    throw RegistryRestoreException("Registry ${registry.key()} lost a byLocation entry")
                }
                // Kept even when null, so reinsertion restores registration info only for entries
                // that had it.
                val registration = getRegistryRegistrationInfos(mapped).remove(reference.key())
                add(ExtractedClientLocal(originalRawId, reference, value, registration))
            }
            // Entries are collected from the tail down, so reversing puts them back in ascending
            // raw-id order.
            reverse()
        }
    }

    /**
     * Appends [entries] to the registry in the given order and returns the raw id each one received.
     */
    private fun reinsertClientLocal(
        registry: Registry<*>,
        entries: List<ExtractedClientLocal>,
    ): List<Int> {
        // An empty list touches nothing and resolves no registry.
        if (entries.isEmpty()) return emptyList()

        @Suppress("UNCHECKED_CAST")
        val mapped = mappedRegistry(registry) as MappedRegistry<Any>
        return entries.map { entry ->
            @Suppress("UNCHECKED_CAST")
            val reference = entry.reference as Holder.Reference<Any>
            val key = reference.key()
            // An entry whose location is already taken is refused rather than overwriting the
            // occupant.
            if (key.identifier() in getRegistryByLocation(mapped)) {
                throw RegistryRestoreException("Registry ${registry.key()} already contains ${key.identifier()}; the client-local entry cannot re-slot")
            }
            // The new raw id is the current list size, so entries are appended in the order given;
            // e.g. size 105 gives ids 105, 106 and so on.
            val id = getRegistryById(mapped).size
            getRegistryById(mapped).add(reference)
            getRegistryToId(mapped).put(entry.value, id)
            getRegistryByKey(mapped)[key] = reference
            getRegistryByLocation(mapped)[key.identifier()] = reference
            getRegistryByValue(mapped)[entry.value] = reference
            // Registration info is only written back when the extracted entry carried one.
            entry.registration?.let { registration -> getRegistryRegistrationInfos(mapped)[key] = registration }
            id
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun rawIdOf(
        registry: Registry<*>,
        value: Any,
    ): Int = (registry as Registry<Any>).getId(value)

    private fun <T : Any> replaceStateAt(
        mapper: IdMapper<T>,
        index: Int,
        state: T,
    ) {
        val idToT = getStatesById(mapper)
        if (index !in idToT.indices) throw RegistryRestoreException("State index $index is outside the mapper (size ${idToT.size})")
        val previous = idToT[index]
        // Putting back the same instance changes nothing.
        if (previous === state) return
        // The old state's reverse mapping is removed before the new one is written, so both tables
        // keep one entry per index.
        getStateIds(mapper).removeInt(previous)
        idToT[index] = state
        getStateIds(mapper).put(state, index)
        // Reads back through the mapper to prove the new state resolves to the index it was placed
        // at.
        if (mapper.getId(state) != index) throw RegistryRestoreException("State replaced at $index maps back to ${mapper.getId(state)}")
    }

    private fun <T : Any> truncateStates(
        mapper: IdMapper<T>,
        watermark: Int,
    ) {
        val idToT = getStatesById(mapper)
        if (idToT.size < watermark) throw RegistryRestoreException("State mapper shrank below its watermark")
        while (idToT.size > watermark) {
            // States are removed from the tail, and each one's reverse mapping with it.
            val state = idToT.removeAt(idToT.size - 1) ?: throw RegistryRestoreException("State mapper carried a null tail entry")
            getStateIds(mapper).removeInt(state)
        }
        // nextId is set to the watermark so it matches the list size after truncation.
        nextIdField.setInt(mapper, watermark)
        if (mapper.size() != watermark) throw RegistryRestoreException("State mapper restored to ${mapper.size()}, expected $watermark")
    }

    /**
     * Every reflective helper needs a MappedRegistry; any other registry type throws.
     */
    private fun <T : Any> mappedRegistry(registry: Registry<T>): MappedRegistry<T> =
        registry as? MappedRegistry<T> ?: throw RegistryRestoreException("Registry ${registry.key()} is not a MappedRegistry")

    /** A client-local entry lifted out of a registry, with the raw id it held and the one it was re-slotted to. */
    class ExtractedClientLocal(
        val originalRawId: Int,
        val reference: Holder.Reference<out Any>,
        val value: Any,
        val registration: RegistrationInfo?,
    ) {
        // -1 until reinsertLocalsAboveLedger records the id the entry was re-slotted to after
        // commit.
        var reslottedRawId: Int = -1

        // The entry's registry id as a string, used in error messages.
        val key: String get() = reference.key().identifier().toString()
    }

    private class IdMapperStates<T : Any>(
        private val mapper: IdMapper<T>,
    ) : StateMapper {
        override fun size(): Int = mapper.size()

        @Suppress("UNCHECKED_CAST")
        override fun add(state: Any) = mapper.add(state as T)

        @Suppress("UNCHECKED_CAST")
        override fun replaceAt(
            index: Int,
            state: Any,
        ) = replaceStateAt(mapper, index, state as T)

        @Suppress("UNCHECKED_CAST")
        override fun idOf(state: Any): Int = mapper.getId(state as T)

        override fun truncate(watermark: Int) = truncateStates(mapper, watermark)
    }

    /**
     * The client's mirror lifecycle: stages and commits a [RegistryDelta] on the client registries, lifting the
     * client's own entries above the watermarks out of the way and re-slotting them, and restores everything afterwards.
     */
    internal class Mirror(
        private val delta: RegistryDelta,
        private val diagnostics: ContentDiagnostics = ContentDiagnostics.NONE,
    ) {
        /**
         * Lifted entries per registry id, in insertion order; stage requires it empty and restore
         * or abandonStagedNormalization empties it.
         */
        private val normalization = LinkedHashMap<String, NormalizedRegistry>()
        /**
         * Client mapper commits made in commit; purged and checked during restore.
         */
        private val clientMapperCommits = mutableListOf<ClientCodecCommitter.Committed>()

        // Tag names per registry captured before commit; the baseline for dropping retired tags on restore.
        private val tagsBeforeCommit = HashMap<String, Set<TagKey<*>>>()
        /**
         * Set by stage and cleared by commit or abandonStagedNormalization; commit fails without
         * it.
         */
        private var staged: ContentEngine.StagedMirror? = null
        /**
         * Set by commit and cleared by restore even when the snapshot's restore throws.
         */
        private var snapshot: ContentEngine.MirrorSnapshot? = null

        /**
         * Null until commit has produced a snapshot and again after restore.
         */
        public val installed: InstalledObjects? get() = snapshot?.installed

        private val logger: Logger = LoggerFactory.getLogger("modulo/rendering")

        /**
         * Stages the delta from [factories]. Returns key collisions between client-local entries and the delta, or an
         * empty list once staged.
         */
        public fun stage(factories: CollectedContentFactories): List<String> {
            // A leftover normalization means the previous session's entries are still lifted, so
            // staging again would lose their original ids.
            check(normalization.isEmpty()) { "A previous stage's client-local entries were never restored" }
            try {
                // Collisions are checked for every target before any entry is lifted, so a
                // collision returns with the registries untouched.
                val targets = normalizationTargets()
                val collisions = targets.flatMap(::keyCollisions)
                if (collisions.isNotEmpty()) return collisions
                targets.forEach(::extractClientLocal)
                val aliases = GameAliases(ClientAliasWiring)
                // Fluids without a flowing counterpart are marked single-form on the aliases
                // before the engine stages.
                aliases.markSingleForm(singleFormFluids())
                // The engine's staging warnings are logged, not returned; the returned list holds
                // only key collisions.
                staged =
                    ContentEngine.stage(
                        delta,
                        factories.declarations.build(),
                        ClientRegistrySurgeon,
                        aliases,
                        diagnostics,
                    ).also { commit -> commit.warnings.forEach { warning -> logger.warn("{}", warning) } }
                return emptyList()
            } catch (failure: Throwable) {
                // Any failure puts lifted entries back first; a failure while doing so is attached
                // to the original as suppressed.
                runCatching { abandonStagedNormalization() }.onFailure { failure.addSuppressed(it) }
                throw failure
            }
        }

        private fun dropUnregisteredIntrusive() {
            // Registries named in the delta but absent from this build are skipped.
            delta.registryWatermarks.keys.forEach { registryId ->
                if (hasRegistry(registryId)) dropStagedHoldersNotIn(registry(registryId))
            }
        }

        // Drops data component initializers for items that are no longer registered.
        private fun dropItemInitializersAboveWatermark() {
            // Only runs when the delta touches the item registry.
            if (!delta.registryWatermarks.containsKey("minecraft:item")) return
            val items = BuiltInRegistries.ITEM
            @Suppress("UNCHECKED_CAST")
            val initializers = initializersField.get(BuiltInRegistries.DATA_COMPONENT_INITIALIZERS) as MutableList<Any>
            initializers.removeIf { entry ->
                val key = initializerKey.get(entry) as ResourceKey<*>
                // Removes initializers keyed to an item id the item registry no longer contains;
                // other registries' entries are kept.
                key.isFor(Registries.ITEM) && !items.containsKey(key.identifier())
            }
        }

        private fun dropRetiredFromTags() {
            delta.registryWatermarks.keys.forEach { registryId ->
                if (hasRegistry(registryId)) {
                    val registry = registry(registryId)
                    // Without a recorded baseline the current tag names are used, so no tag counts
                    // as created and only unregistered members are pruned.
                    ClientRegistrySurgeon.dropRetiredFromTags(registry, tagsBeforeCommit[registryId] ?: namedTags(registry))
                }
            }
            // The baseline is used once and then forgotten.
            tagsBeforeCommit.clear()
        }

        private fun recordTagsBeforeCommit() {
            // Captured at the start of commit, before mapper commits and the staged commit add
            // tags, so those tags stay out of the baseline.
            tagsBeforeCommit.clear()
            delta.registryWatermarks.keys.forEach { registryId ->
                if (hasRegistry(registryId)) tagsBeforeCommit[registryId] = namedTags(registry(registryId))
            }
        }

        /** Discards the staged mirror and puts every lifted client-local entry back at its original raw id. */
        public fun abandonStagedNormalization() {
            // The staged mirror is dropped first, so commit can no longer use it.
            staged = null
            val iterator = normalization.iterator()
            while (iterator.hasNext()) {
                val normalized = iterator.next().value
                // Lifts whatever sits above the watermark again, then appends all known entries
                // sorted by original id; each must land exactly on it.
                extractClientLocal(normalized.target)
                reinsertAtOriginalRawIds(normalized)
                // A registry is forgotten only after its entries are back in place, so a throw
                // leaves the remaining ones recorded.
                iterator.remove()
            }
        }

        /** Commits the staged mirror, then re-slots the lifted client-local entries above the delta's entries. */
        public fun commit(factories: CollectedContentFactories) {
            val staged = staged ?: error("commit before stage")
            recordTagsBeforeCommit()
            clientMapperCommits.clear()
            // Each collected client mapper is committed in its lane before the staged commit, and
            // the results are kept for purging.
            factories.clientMappers.forEach { (key, entry) ->
                clientMapperCommits += ClientCodecCommitter.commit(entry.lane, key, entry.value)
            }
            // The staged commit receives a purge of the client mappers and
            // reinsertLocalsAfterRestore as callbacks; the snapshot it returns is what restore
            // later rolls back.
            this.snapshot =
                staged.commit(
                    { ClientCodecCommitter.purge(clientMapperCommits) },
                    ::reinsertLocalsAfterRestore,
                )
            // Cleared so a second commit without a new stage fails.
            this.staged = null
            // Lifted entries go back only after the delta's entries are in, so they land above
            // them.
            reinsertLocalsAboveLedger()
        }

        /**
         * Restores the registries to their state before commit and checks that every client-local entry is back at
         * its original raw id.
         */
        public fun restore() {
            val snapshot = this.snapshot
            // Without a snapshot there is nothing to roll back; lifted entries are put back
            // directly and the same cleanups run.
            if (snapshot == null) {
                abandonStagedNormalization()
                ClientCodecCommitter.purge(clientMapperCommits)
                ClientCodecCommitter.assertPurged(clientMapperCommits)
                clientMapperCommits.clear()
                dropUnregisteredIntrusive()
                dropItemInitializersAboveWatermark()
                dropRetiredFromTags()
                return
            }
            // Checks nothing moved since commit before rolling back; a drift throws and the
            // snapshot is kept.
            assertLocalsUndrifted()
            try {
                snapshot.restore()
            } finally {
                this.snapshot = null
            }
            // These cleanups run after the snapshot restore so they see the rolled-back
            // registries.
            dropUnregisteredIntrusive()
            dropItemInitializersAboveWatermark()
            dropRetiredFromTags()
            ClientCodecCommitter.assertPurged(clientMapperCommits)
            clientMapperCommits.clear()
            // Every lifted entry must now sit at its recorded original id, which for compacted
            // entries is the ledger id extractClientLocal gave it.
            normalization.values.forEach { normalized ->
                normalized.entries.forEach { entry ->
                    val live = rawIdOf(normalized.target.registry, entry.value)
                    if (live != entry.originalRawId) {
                        throw RegistryRestoreException(
                            "Client-local entry ${entry.key} sits at raw id $live after restore, " +
                                "expected its pre-join id ${entry.originalRawId}",
                        )
                    }
                }
            }
            normalization.clear()
        }

        // Fluids in the delta that have no "_flowing" counterpart.
        private fun singleFormFluids(): Set<ContentKey> {
            // Example: delta fluids a:oil, a:oil_flowing and a:tar give {a:tar}; a key ending in
            // _flowing is never single-form.
            val keys = delta.entriesOf("minecraft:fluid").mapTo(HashSet()) { entry -> entry.key }
            return keys.filterTo(HashSet()) { key ->
                !key.path.endsWith("_flowing") && ContentKey("${key.namespace}:${key.path}_flowing") !in keys
            }
        }

        private fun extractClientLocal(target: NormalizationTarget) {
            val extracted = ClientRegistrySurgeon.extractClientLocal(target.registry, target.watermark)
            // A registry with nothing above its watermark gets no NormalizedRegistry.
            if (extracted.isEmpty()) return
            val normalized = normalization.getOrPut(target.registryId) { NormalizedRegistry(target) }
            // Identity set of references already recorded, so lifting again during abandon or
            // restore adds only new ones.
            val known = Collections.newSetFromMap<Holder.Reference<*>>(IdentityHashMap())
            normalized.entries.forEach { known.add(it.reference) }
            extracted.forEach { entry ->
                if (entry.reference !in known) {
                    // Raw id the entry would hold if the lifted entries sat directly above the watermark.
                    val ledgerFrameId = target.watermark + normalized.entries.size
                    normalized.entries.add(
                        if (ledgerFrameId == entry.originalRawId) {
                            entry
                        } else {
                            // A copy carries the compacted id as originalRawId; the extracted
                            // entry itself is kept only when its id already matches.
                            ExtractedClientLocal(ledgerFrameId, entry.reference, entry.value, entry.registration)
                        },
                    )
                }
            }
        }

        private fun reinsertLocalsAboveLedger() {
            normalization.values.forEach { normalized ->
                val ordered = normalized.entries.sortedBy { it.originalRawId }
                // Example: watermark 100 and 5 delta keys puts the ceiling at 105; any local
                // re-slotted below it throws.
                val ledgerCeiling = normalized.target.watermark + normalized.target.deltaKeys.size
                reinsertClientLocal(normalized.target.registry, ordered).zip(ordered).forEach { (id, entry) ->
                    if (id < ledgerCeiling) {
                        throw RegistryRestoreException(
                            "Client-local entry ${entry.key} re-slotted at raw id $id, inside the ledgered range of " +
                                "${normalized.target.registryId} (< $ledgerCeiling)",
                        )
                    }
                    entry.reslottedRawId = id
                }
                // Recording the size marks the registry as committed for assertLocalsUndrifted.
                normalized.committedSize = normalized.target.registry.size()
            }
        }

        private fun assertLocalsUndrifted() {
            normalization.values.forEach { normalized ->
                if (normalized.committedSize >= 0) {
                    val live = normalized.target.registry.size()
                    // Any entry added or removed since commit changes the size and stops the
                    // restore.
                    if (live != normalized.committedSize) {
                        throw RegistryRestoreException(
                            "Registry ${normalized.target.registryId} sits at $live entries before restore; commit left it at " +
                                "${normalized.committedSize} \u2014 the session drifted and the restore cannot be proven",
                        )
                    }
                    normalized.entries.forEach { entry ->
                        val id = rawIdOf(normalized.target.registry, entry.value)
                        // Each entry must still sit at the id it was re-slotted to.
                        if (id != entry.reslottedRawId) {
                            throw RegistryRestoreException(
                                "Client-local entry ${entry.key} sits at raw id $id before restore, expected its re-slotted id " +
                                    "${entry.reslottedRawId} \u2014 the session drifted and the restore cannot be proven",
                            )
                        }
                    }
                }
            }
        }

        /**
         * Lifts whatever is above each watermark and re-slots every recorded entry at its original
         * id, throwing if one lands elsewhere.
         */
        internal fun reinsertLocalsAfterRestore() {
            normalization.values.forEach { normalized ->
                extractClientLocal(normalized.target)
                reinsertAtOriginalRawIds(normalized)
            }
        }

        private fun reinsertAtOriginalRawIds(normalized: NormalizedRegistry) {
            val ordered = normalized.entries.sortedBy { it.originalRawId }
            val achieved = reinsertClientLocal(normalized.target.registry, ordered)
            // Ids are handed out by appending, so a gap or extra entry above the watermark shows
            // up here as a mismatch.
            ordered.zip(achieved).forEach { (entry, id) ->
                if (id != entry.originalRawId) {
                    throw RegistryRestoreException(
                        "Client-local entry ${entry.key} re-slotted to raw id $id; its pre-join id was ${entry.originalRawId}",
                    )
                }
            }
        }

        private class NormalizationTarget(
            val registryId: String,
            val registry: Registry<*>,
            val watermark: Int,
            val deltaKeys: Set<String>,
        )

        /** The lifted client-local entries of one registry. */
        private class NormalizedRegistry(
            val target: NormalizationTarget,
            val entries: MutableList<ExtractedClientLocal> = mutableListOf(),
        ) {
            /**
             * -1 until reinsertLocalsAboveLedger stores the registry size after commit.
             */
            var committedSize = -1
        }

        // Every non-state registry in the delta that exists in this build.
        private fun normalizationTargets(): List<NormalizationTarget> =
            delta.registryWatermarks.mapNotNull { (registryId, watermark) ->
                if (registryId in DurableRegistries.STATE_REGISTRIES) return@mapNotNull null
                // State registries are skipped above, and ids this build lacks are skipped here.
                BuiltInRegistries.REGISTRY.getValue(Identifier.parse(registryId))
                    ?.let { concrete ->
                        NormalizationTarget(registryId, concrete, watermark, delta.entriesOf(registryId).mapTo(HashSet()) { it.key.value })
                    }
            }

        /**
         * Example: a client-local entry mod:gear above the watermark collides when the delta also
         * carries mod:gear; each collision becomes one message.
         */
        private fun keyCollisions(target: NormalizationTarget): List<String> =
            clientLocalTail(target.registry, target.watermark).map { entry ->
                entry.key().identifier().toString()
            }.filter { id ->
                id in target.deltaKeys
            }.map { id ->
                "Registry ${target.registryId} client-local entry $id collides with delta entry $id: " +
                    "a client mod already registered this key, and normalization re-slots raw ids, never adopts content"
            }
    }
}
