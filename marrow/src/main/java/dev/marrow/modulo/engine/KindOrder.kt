package dev.marrow.modulo.engine

/**
 * The deterministic order in which registries and kinds are processed: registries in dependency order
 * (from [DurableRegistries.IMPLICIT_AFTER] plus each kind's declared `after`, ties broken by registry id),
 * and kinds within one registry by id.
 */
internal object KindOrder {
    /**
     * This is a Kahn topological sort. The PriorityQueue resolves ties in natural String order, so
     * the result does not depend on input iteration order. For example, with c after a and b
     * unconstrained, the order is a, b, c.
     */
    fun sortRegistries(registries: Set<String>, kinds: Collection<RegistryKind<*, *, *>>): List<String> {
        val after =
            registries
                .associateWith { registry -> DurableRegistries.IMPLICIT_AFTER[registry].orEmpty().toMutableSet() }
                .toMutableMap()

        for (kind in kinds) {
            // A kind may name a registry missing from registries; it still joins the ordering.
            after.getOrPut(kind.registry) { mutableSetOf() }.addAll(kind.after)
        }

        // Self-dependencies and dependencies on registries outside the map are skipped here and in
        // dependents alike, so the counts and the child lists agree.
        val remaining = after.mapValues { it.value.count { dep -> dep != it.key && after.containsKey(dep) } }.toMutableMap()
        val dependents = mutableMapOf<String, MutableList<String>>()

        for ((registry, deps) in after) {
            for (dep in deps) {
                if (dep != registry && after.containsKey(dep)) dependents.getOrPut(dep) { mutableListOf() }.add(registry)
            }
        }

        val ready = java.util.PriorityQueue<String>()

        ready += remaining.filterValues { it == 0 }.keys

        val ordered = ArrayList<String>(after.size)

        while (ready.isNotEmpty()) {
            val registry = ready.remove()

            remaining.remove(registry)
            ordered += registry

            for (child in dependents[registry].orEmpty()) {
                val next = remaining.getValue(child) - 1

                remaining[child] = next

                if (next == 0) ready += child
            }
        }

        // Registries left here never reached zero pending dependencies, so each lies on or behind
        // a cycle. Kind ids are reported when any kind uses them, otherwise bare registry ids.
        if (remaining.isNotEmpty()) {
            val involved = kinds.filter { it.registry in remaining }.map { it.id }.ifEmpty { remaining.keys.toList() }

            throw ContentRefusal.orderCycle(involved.sorted())
        }

        return ordered
    }

    /** The kinds declared for [registryId], sorted by id. */
    fun kindsOf(registryId: String, kinds: Collection<RegistryKind<*, *, *>>): List<RegistryKind<*, *, *>> =
        kinds.filter { it.registry == registryId }.sortedBy { it.id }
}
