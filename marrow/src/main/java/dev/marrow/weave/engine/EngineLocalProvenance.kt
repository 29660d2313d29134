package dev.marrow.weave.engine

import java.lang.classfile.CodeBuilder
import java.lang.classfile.TypeKind

/**
 * A thread-local registry of the local slots the engine allocates for itself
 * while emitting code, so that those slots can be excluded by name. Outside an
 * active [collecting] scope, [excludedSlots] is empty and [allocate] records
 * nothing.
 */
internal object EngineLocalProvenance {
    // The caller's inherited exclusions and this scope's own allocations, kept
    // separate: a nested scope starts with its own empty allocation set, while
    // [excludedSlots] reports inherited plus own.
    private data class Scope(val inherited: Set<Int>, val allocated: LinkedHashSet<Int> = LinkedHashSet())

    /**
     * Per-thread state, so emissions on different threads never see each other's allocations.
     */
    private val scoped = ThreadLocal<Scope?>()

    /**
     * Run [body] with a fresh own-allocation set over [inherited], restoring
     * the prior scope after. Returns `body`'s result alongside the slots
     * allocated in this scope.
     */
    fun <T> collecting(inherited: Set<Int>, body: () -> T): Pair<T, Set<Int>> {
        val prev = scoped.get()
        /**
         * Copied so later changes to the caller's set do not reach this scope.
         */
        val mine = Scope(inherited.toSet())
        scoped.set(mine)
        /**
         * The copy is taken before the finally block restores prev. The outer scope never receives
         * a nested scope's allocations, and a throwing body still restores it.
         */
        try { return body() to java.util.Set.copyOf(mine.allocated) } finally { scoped.set(prev) }
    }

    /** Every slot to exclude for the current emission: inherited ⊎ this scope's own. */
    fun excludedSlots(): Set<Int> {
        val s = scoped.get() ?: return emptySet()
        // With no own allocations, the inherited copy is returned directly. Otherwise a new set is
        // built, so neither backing set is exposed.
        return if (s.allocated.isEmpty()) s.inherited
        else LinkedHashSet(s.inherited).also { it.addAll(s.allocated) }
    }

    /**
     * Allocate a fresh [kind] local and, inside an active scope, register every
     * slot it spans (a wide kind covers two) as engine-owned.
     */
    fun allocate(builder: CodeBuilder, kind: TypeKind): Int =
        builder.allocateLocal(kind).also { slot ->
            scoped.get()?.allocated?.let {
                // A long at slot 5 registers slots 5 and 6.
                repeat(kind.slotSize()) { i -> it.add(slot + i) }
            }
        }
}
