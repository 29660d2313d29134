package dev.marrow.modulo.engine

import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.content.ContentKey

/** The immutable declaration catalogue, grouped by registry. */
internal class ContentDeclarations private constructor(
    val byRegistry: Map<String, Map<ContentKey, ContentDeclaration>>,
    val kinds: Map<String, RegistryKind<*, *, *>>
) : Declared {
    /**
     * An unknown registry id yields false rather than throwing.
     */
    override fun declares(registryId: String, key: ContentKey): Boolean = byRegistry[registryId]?.containsKey(key) == true

    /** True when nothing declared anything in any registry. */
    val isEmpty: Boolean get() = byRegistry.isEmpty()

    /** Declarations of one kind, in stable key order; empty when that kind declared nothing. */
    fun of(registryId: String, kindId: String): Map<ContentKey, ContentDeclaration> =
        byRegistry[registryId].orEmpty().filterValues { it.kind.id == kindId }.toSortedMap()

    /**
     * Both methods are synchronized so packages may declare from several threads. Build copies
     * every map, so later declarations never change a catalogue already built.
     */
    internal class Builder {
        private val byRegistry = LinkedHashMap<String, LinkedHashMap<ContentKey, ContentDeclaration>>()
        private val kinds = LinkedHashMap<String, RegistryKind<*, *, *>>()

        @Synchronized
        fun declare(
            packageId: PackageId,
            kind: RegistryKind<*, *, *>,
            key: ContentKey,
            factory: (Installed) -> Any
        ): Builder {
            // Only the text before the first colon is compared. A package id with no colon is
            // compared whole.
            val pid = packageId.value.substringBefore(':')
            if (key.namespace != pid) throw ContentRefusal.invalid(kind.id, "package $packageId declares $key outside its namespace")
            require(KIND_ID.matches(kind.id)) { "Invalid kind id ${kind.id}" }
            require(REGISTRY_ID.matches(kind.registry)) { "Invalid registry id ${kind.registry} on kind ${kind.id}" }
            // The first object seen for a kind id is kept. Passing that same object again is
            // accepted; a different object with that id is refused.
            val known = kinds.putIfAbsent(kind.id, kind)
            if (known != null && known !== kind) throw ContentRefusal.invalid(kind.id, "two different kind objects share the id ${kind.id}")
            // A kind must be ledgered exactly when its registry is one of the durable registries.
            if (!kind.ledgered && kind.registry in DurableRegistries.IDS) throw ContentRefusal.invalid(kind.id, "boot-scoped kind on the durable registry ${kind.registry}; ids there reach world files")
            if (kind.ledgered && kind.registry !in DurableRegistries.IDS) throw ContentRefusal.invalid(kind.id, "ledgered kind on ${kind.registry}, which has no durable spec; declare it boot-scoped")
            if (kind.hasStates && kind.registry !in DurableRegistries.STATE_REGISTRIES) throw ContentRefusal.invalid(kind.id, "kind declares states on ${kind.registry}, which has no state mapper")
            val entries = byRegistry.getOrPut(kind.registry) { LinkedHashMap() }
            // putIfAbsent keeps and returns the earlier declaration for the key, so the refusal can name both kinds.
            entries.putIfAbsent(key, ContentDeclaration(packageId, kind, key, factory))?.let {
                throw ContentRefusal.invalid(kind.id, "$key is declared twice in ${kind.registry} (${it.kind.id} and ${kind.id})")
            }
            return this
        }

        @Synchronized
        fun build(): ContentDeclarations =
            ContentDeclarations(
                byRegistry = byRegistry.mapValues { LinkedHashMap(it.value) },
                kinds = LinkedHashMap(kinds)
            )
    }

    companion object {
        // Namespace, a colon, then a path that may contain slashes.
        val KIND_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")
        /**
         * Same shape as KIND_ID: namespace, colon, path.
         */
        val REGISTRY_ID = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")
    }
}
