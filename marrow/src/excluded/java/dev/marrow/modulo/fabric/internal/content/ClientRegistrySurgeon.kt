/*
 * Edits the game's built-in registries and the block and fluid state id mappers in place. It
 * resolves content kinds to registries, briefly thaws frozen registries so entries and tags can be
 * added, and rolls registries and state mappers back to a recorded size. Callers open a window
 * with withMutable or withMutableDirect, which restore the frozen flag in a finally block, and
 * register inside it. Rollback either drops tail entries (truncate, truncateStates) or lifts them
 * out with their raw ids (extractClientLocal) so reinsertClientLocal can append them again later.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.RegistryView
import java.util.IdentityHashMap
import net.minecraft.core.Holder
import net.minecraft.core.HolderSet
import net.minecraft.core.IdMapper
import net.minecraft.core.MappedRegistry
import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.material.Fluid

object ClientRegistrySurgeon {
    /**
     * NATIVE gives null; any other kind whose registryKey is absent from the root registry throws,
     * so a null result can only mean NATIVE.
     */
    fun registryOf(kind: ContentRegistryKind): Registry<*>? {
        if (kind == ContentRegistryKind.NATIVE) {
            return null
        }
        return BuiltInRegistries.REGISTRY.getValue(Identifier.parse(kind.registryKey))
            ?: throw RegistryRestoreException("Content kind ${kind.name} names registry ${kind.registryKey}, which this build does not have")
    }

    /**
     * Each call reads the registries and mappers as they are at that moment; nothing is cached in
     * the view.
     */
    fun liveView(): RegistryView = object : RegistryView {
        override fun registrySize(kind: ContentRegistryKind): Int? {
            // NATIVE reports a size of 0, not null, so callers see it as an existing but empty
            // registry.
            return if (kind == ContentRegistryKind.NATIVE) 0 else registryOf(kind)?.size()
        }

        override fun containsKey(kind: ContentRegistryKind, key: String): Boolean {
            val registry = registryOf(kind) ?: return false
            return registry.containsKey(Identifier.parse(key))
        }

        override fun blockStateIdCount(): Int = Block.BLOCK_STATE_REGISTRY.size()

        override fun fluidStateIdCount(): Int = Fluid.FLUID_STATE_REGISTRY.size()

        override fun nativeRegistrySize(target: String): Int? = nativeRegistry(target)?.size()

        override fun containsNativeKey(target: String, key: String): Boolean {
            return nativeRegistry(target)?.containsKey(Identifier.parse(key)) ?: false
        }

        // Unlike registryOf, an unknown target yields null here, which the two callers turn into a
        // null size or false.
        private fun nativeRegistry(target: String): Registry<*>? {
            return BuiltInRegistries.REGISTRY.getValue(Identifier.parse(target))
        }
    }

    // Lifts the frozen flag and opens an intrusive staging map for the duration of the block.
    fun <T : Any, R> withMutable(registry: Registry<T>, block: () -> R): R {
        val mapped = mappedRegistry(registry)
        val unlock = mapped.frozen
        // Captured before the block so the finally step can put back exactly what was there,
        // including null.
        val previousIntrusive = mapped.unregisteredIntrusiveHolders
        if (unlock) {
            mapped.frozen = false
        }
        // A fresh staging map is created only when none exists, so a registry that already stages
        // holders keeps its own map.
        if (previousIntrusive == null) {
            mapped.unregisteredIntrusiveHolders = IdentityHashMap()
        }
        return try {
            block()
        } finally {
            // When the map was created above, this sets the field back to null, discarding every
            // holder staged during the block.
            mapped.unregisteredIntrusiveHolders = previousIntrusive
            if (unlock) {
                mapped.frozen = true
            }
        }
    }

    /**
     * Same frozen-flag handling as withMutable but leaves intrusive staging alone; the tag edits
     * below use it. A registry that was already unfrozen stays unfrozen afterwards.
     */
    fun <T : Any, R> withMutableDirect(registry: Registry<T>, block: () -> R): R {
        val mapped = mappedRegistry(registry)
        val unlock = mapped.frozen
        if (unlock) {
            mapped.frozen = false
        }
        return try {
            block()
        } finally {
            if (unlock) {
                mapped.frozen = true
            }
        }
    }

    fun <T : Any> registerAndBind(registry: Registry<T>, key: ResourceKey<T>, value: T): Holder.Reference<T> {
        val reference = Registry.registerForHolder(registry, key, value)
        // A reference with no tags bound gets an empty set, so later tag reads and merges never
        // see null.
        if (reference.tags == null) {
            reference.bindTags(emptySet())
        }
        return reference
    }

    /**
     * Works only inside a staging window (withMutable, or a registry that already has one) and
     * throws otherwise. putIfAbsent keeps the first holder staged for a value.
     */
    fun <T : Any> stageIntrusiveHolder(registry: Registry<T>, value: T, holder: Holder.Reference<T>) {
        val staged = mappedRegistry(registry).unregisteredIntrusiveHolders
            ?: throw RegistryRestoreException("Registry ${registry.key()} has no intrusive staging window")
        staged.putIfAbsent(value, holder)
    }

    fun <T : Any> bindTags(reference: Holder.Reference<T>, tags: Set<TagKey<T>>) {
        reference.bindTags(tags)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> mergeRegistryTag(
        registry: Registry<T>,
        tagKey: TagKey<T>,
        holders: List<Holder<T>>,
    ) {
        val mapped = mappedRegistry(registry)
        // distinct keeps first-seen order, so existing members [a, b] plus new [b, c] give [a, b,
        // c].
        val merged = (registryTagMembers(registry, tagKey) + holders).distinct()
        withMutableDirect(registry) {
            // Only this one tag is passed, so the registry's binding for it is replaced by the
            // merged list.
            mapped.bindTags(mapOf(tagKey to merged))
        }
        for (holder in holders) {
            // Every passed holder must be a Holder.Reference; any other Holder fails this cast.
            // Each holder also records the tag in its own set, keeping holder-side and
            // registry-side views in step.
            bindTags(holder as Holder.Reference<T>, holder.tags().toList().plus(tagKey).toSet())
        }
        refreshSyncedTagSnapshot(registry, tagKey)
    }

    fun <T : Any> removeFromRegistryTag(
        registry: Registry<T>,
        tagKey: TagKey<T>,
        holder: Holder<T>,
    ) {
        val mapped = mappedRegistry(registry)
        // Removal is by identity, so an equal but distinct holder instance stays in the tag.
        val remaining = registryTagMembers(registry, tagKey).filter { it !== holder }
        withMutableDirect(registry) {
            mapped.bindTags(mapOf(tagKey to remaining))
        }
        (holder as? Holder.Reference<T>)?.let { bindTags(it, it.tags().toList().minus(tagKey).toSet()) }
        refreshSyncedTagSnapshot(registry, tagKey)
    }

    fun <T : Any> registryTagMembers(
        registry: Registry<T>,
        tagKey: TagKey<T>,
    ): List<Holder<T>> {
        val mapped = mappedRegistry(registry)
        // Any exception or empty result from the live lookup falls back to frozenTags; a tag
        // missing from both gives an empty list.
        runCatching {
            mapped.get(tagKey).map { it.stream().toList() }.orElse(null)
        }.getOrNull()?.let { return it }
        return mapped.frozenTags[tagKey]?.stream()?.toList() ?: emptyList()
    }

    private fun <T : Any> refreshSyncedTagSnapshot(
        registry: Registry<T>,
        tagKey: TagKey<T>,
    ) {
        val mapped = mappedRegistry(registry)
        // Tags absent from frozenTags are skipped, and if listing the current tags throws, allTags
        // is left as it was.
        val frozen = mapped.frozenTags[tagKey] ?: return
        val snapshot = runCatching {
            HashMap<TagKey<T>, HolderSet.Named<T>>().apply {
                mapped.tags.forEach { named -> put(named.key(), named) }
            }
        }.getOrNull() ?: return
        snapshot[tagKey] = frozen
        // The rebuilt set holds every current named tag, with this key overridden by the frozen
        // entry.
        mapped.allTags = MappedRegistry.TagSet.fromMap(snapshot)
    }

    fun <T : Any> registerDirectAndBind(registry: Registry<T>, key: ResourceKey<T>, value: T): Holder.Reference<T> {
        val reference = Registry.registerForHolder(registry, key, value)
        // Differs from registerAndBind only by binding the value onto the reference right after
        // registering.
        reference.bindValue(value)
        if (reference.tags == null) {
            reference.bindTags(emptySet())
        }
        return reference
    }

    /**
     * States must occupy consecutive ids from expectedBase. With base 100 and [s0, s1]: an
     * unmapped s0 requires size 100 before add, and an already-mapped s1 must sit at 101. Any
     * other id throws.
     */
    fun <T : Any> seedStates(mapper: IdMapper<T>, states: List<T>, expectedBase: Int) {
        for ((index, value) in states.withIndex()) {
            val existing = mapper.getId(value)
            val expected = expectedBase + index
            if (existing == -1) {
                if (mapper.size() != expected) {
                    throw RegistryRestoreException("State id cursor sits at ${mapper.size()}, the ledger expects $expected")
                }
                mapper.add(value)
            } else {
                if (existing != expected) {
                    throw RegistryRestoreException("State already mapped at $existing, the ledger expects $expected")
                }
            }
        }
    }

    /**
     * Pops from the end of byId until the size equals the watermark; with 12 entries and watermark
     * 10, ids 11 then 10 are removed. Each popped entry leaves toId, byValue, byKey, byLocation
     * and registrationInfos.
     */
    fun truncate(registry: Registry<*>, watermark: Int) {
        val mapped = mappedRegistry(registry)
        val list = mapped.byId
        if (list.size < watermark) {
            throw RegistryRestoreException("Registry ${registry.key()} shrank below its watermark: ${list.size} < $watermark")
        }
        while (list.size > watermark) {
            val reference = list.removeLast()
                ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null tail entry")
            val value = reference.value()
            // Unlike extractClientLocal, the id returned here is not checked, and a missing
            // registrationInfos entry is tolerated.
            mapped.toId.removeInt(value)
            if (mapped.byValue.remove(value) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byValue entry")
            }
            if (mapped.byKey.remove(reference.key()) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byKey entry")
            }
            if (mapped.byLocation.remove(reference.key().identifier()) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byLocation entry")
            }
            mapped.registrationInfos.remove(reference.key())
        }
        // A final size check confirms the registry's own count agrees with the trimmed id list.
        if (registry.size() != watermark) {
            throw RegistryRestoreException("Registry ${registry.key()} restored to ${registry.size()}, expected $watermark")
        }
    }

    /**
     * Read-only copy of the entries at indices from the watermark up, in ascending order; a list
     * at or below the watermark gives an empty result instead of an error.
     */
    fun clientLocalTail(registry: Registry<*>, watermark: Int): List<Holder.Reference<*>> {
        val list = mappedRegistry(registry).byId
        if (list.size <= watermark) {
            return emptyList()
        }
        val entries = mutableListOf<Holder.Reference<*>>()
        for (index in list.indices) {
            if (index < watermark) {
                continue
            }
            entries.add(
                list[index]
                    ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null entry at $index"),
            )
        }
        return entries
    }

    fun extractClientLocal(
        registry: Registry<*>,
        watermark: Int,
    ): List<ExtractedClientLocal> {
        val mapped = mappedRegistry(registry)
        val list = mapped.byId
        if (list.size < watermark) {
            throw RegistryRestoreException("Registry ${registry.key()} shrank below its watermark: ${list.size} < $watermark")
        }
        val extracted = mutableListOf<ExtractedClientLocal>()
        while (list.size > watermark) {
            val reference = list.removeLast()
                ?: throw RegistryRestoreException("Registry ${registry.key()} carried a null tail entry")
            // After removeLast the list size equals the popped entry's index: 12 entries shrink to
            // 11, so the entry had raw id 11.
            val originalRawId = list.size
            val value = reference.value()
            // The id stored in toId must match the popped position, otherwise the tables have
            // drifted and extraction stops.
            if (mapped.toId.removeInt(value) != originalRawId) {
                throw RegistryRestoreException("Registry ${registry.key()} raw-id table disagrees with the id list at $originalRawId")
            }
            if (mapped.byValue.remove(value) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byValue entry")
            }
            if (mapped.byKey.remove(reference.key()) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byKey entry")
            }
            if (mapped.byLocation.remove(reference.key().identifier()) == null) {
                throw RegistryRestoreException("Registry ${registry.key()} lost a byLocation entry")
            }
            extracted.add(
                ExtractedClientLocal(
                    rawId = originalRawId,
                    reference = reference,
                    value = value,
                    registration = mapped.registrationInfos.remove(reference.key()),
                ),
            )
        }
        // Entries were collected tail-first; hand them back in ascending raw-id order.
        return extracted.asReversed()
    }

    /**
     * Entries are appended at the current end, so each gets byId.size at that moment, not
     * necessarily its old rawId. If nothing was added since extraction, ids 10 and 11 come back as
     * 10 and 11; after two new entries they become 12 and 13. The returned ids follow input order.
     */
    @Suppress("UNCHECKED_CAST")
    fun reinsertClientLocal(
        registry: Registry<*>,
        entries: List<ExtractedClientLocal>,
    ): List<Int> {
        if (entries.isEmpty()) {
            return emptyList()
        }
        val mapped = mappedRegistry(registry) as MappedRegistry<Any>
        return entries.map { entry ->
            val reference = entry.reference as Holder.Reference<Any>
            val key = reference.key()
            // The clash check runs per entry, so entries ahead of a clashing one stay inserted
            // when it throws.
            if (mapped.byLocation.containsKey(key.identifier())) {
                throw RegistryRestoreException("Registry ${registry.key()} already contains ${key.identifier()}; the client-local entry cannot re-slot")
            }
            val id = mapped.byId.size
            mapped.byId.add(reference)
            mapped.toId.put(entry.value, id)
            mapped.byKey.put(key, reference)
            mapped.byLocation.put(key.identifier(), reference)
            mapped.byValue.put(entry.value, reference)
            entry.registration?.let { mapped.registrationInfos.put(key, it) }
            id
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun rawIdOf(registry: Registry<*>, value: Any): Int = (registry as Registry<Any>).getId(value)

    fun <T> truncateStates(mapper: IdMapper<T>, watermark: Int) {
        val list = mapper.idToT
        if (list.size < watermark) {
            throw RegistryRestoreException("State mapper shrank below its watermark")
        }
        while (list.size > watermark) {
            val value = list.removeAt(list.size - 1)
                ?: throw RegistryRestoreException("State mapper carried a null tail entry")
            mapper.tToId.removeInt(value)
        }
        // Resetting nextId makes the next add reuse the freed ids; with 8 states and watermark 5,
        // the next state added gets id 5.
        mapper.nextId = watermark
        if (mapper.size() != watermark) {
            throw RegistryRestoreException("State mapper restored to ${mapper.size()}, expected $watermark")
        }
    }

    /**
     * Every edit here reaches into MappedRegistry's internal tables, so any other Registry
     * implementation throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> mappedRegistry(registry: Registry<T>): MappedRegistry<T> =
        registry as? MappedRegistry<T>
            ?: throw RegistryRestoreException("Registry ${registry.key()} is not a MappedRegistry")
}
