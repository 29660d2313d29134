package dev.marrow.weave

import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KProperty

/**
 * The last value recorded for a chain, exposed as a read-only property delegate. A chain bound to an instance reads the value recorded for that
 * instance; an unbound chain reads the value recorded for `this`, or the shared value when there is no `this` to key by.
 *
 * Each value is held in a per-target cell that is updated through [AtomicReference.lazySet], skipping the store when the cell already holds the value.
 *
 * The keyed cells live in a ConcurrentHashMap. A [ReferenceQueue] reports each key whose instance has been collected, and [Last.expunge]
 * drains that queue to drop its cell, so the map does not grow without bound across many short-lived instances. Pruning runs on every [record].
 */
class Last<T>(
    @PublishedApi internal val bound: Any?,
    /** The class a method chain was declared on, so [getValue] can tell the author from the instance it touches. */
    private val kind: Class<*>? = null,
    /** The author's class loader. */
    private val author: ClassLoader? = null,
) {
    // The instance-bound cells, keyed by instance identity; a [gone] dequeue drops the cell of a collected instance.
    private val cells = ConcurrentHashMap<Any, AtomicReference<Any?>>()
    // Dequeues the keys of collected instances, so Last.expunge can drop their cells.
    private val gone = ReferenceQueue<Any>()
    // The shared cell: written on every record and read when there is no instance to key by.
    private val any = AtomicReference<Any?>()

    /** Records [value] in the shared cell and, when [self] is not null, in the cell for [self]. */
    fun record(self: Any?, value: Any?) {
        // Pruning first keeps the cells of collected instances from piling up, even when a chain
        // only records.
        expunge()
        // The identity check skips a redundant store, and lazySet gives an ordered write that
        // other threads may see slightly later.
        if (any.get() !== value) any.lazySet(value)
        if (self == null) return
        // Probe first; create the cell only when it is missing.
        var cell = cells.get(IdentityProbe(self))
        // computeIfAbsent settles the race where two threads both miss the probe. The IdentityKey,
        // registered with gone, is built only on that miss.
        if (cell == null) cell = cells.computeIfAbsent(IdentityKey(self, gone)) { AtomicReference() }
        if (cell.get() !== value) cell.lazySet(value)
    }

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        // An explicit bound wins, then thisRef unless it is the author, then the shared cell. A
        // keyed instance with no cell reads null, not the shared value.
        val self = bound ?: thisRef?.takeUnless { authors(it) } ?: return any.get() as T?
        return cells.get(IdentityProbe(self))?.get() as T?
    }

    /**
     * Whether [receiver] is the author rather than the instance it touches: the author's loader differs from the loader of [kind],
     * [receiver] is not a [kind], and [receiver]'s class was loaded by the author's loader.
     */
    private fun authors(receiver: Any): Boolean =
        kind != null && author != null && author !== kind.classLoader && !kind.isInstance(receiver) &&
            receiver::class.java.classLoader === author

    /** Drops every recorded value. */
    fun clear() {
        cells.clear()
        any.set(null)
    }

    // Drops the cell of every collected instance.
    private fun expunge() {
        // poll returns null once the queue is empty, which ends the loop.
        while (true) cells.remove(gone.poll() ?: break)
    }
}
