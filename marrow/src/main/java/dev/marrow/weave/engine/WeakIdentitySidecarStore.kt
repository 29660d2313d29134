/*
 * Maps target objects by identity to sidecar values, holding each target weakly through a
 * `WeakKey` registered on a reference queue. Every locked operation first expunges keys whose
 * targets were collected, then works on the table. Lookups use a throwaway `LookupKey` that
 * matches a resident `WeakKey` by identity, so probes allocate no weak reference. `clear` or
 * `close` closes the store for good, after which `acquire` and `peek` throw while `size` still
 * answers.
 */
package dev.marrow.weave.engine

import dev.marrow.weave.PatchStateStore
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.function.Supplier

/**
 * Patch-sidecar storage keyed by target instance identity.
 *
 * Sidecar values are strongly retained by the store. A value that references
 * its target keeps that target reachable, so its weak entry is never collected.
 */
class WeakIdentitySidecarStore : PatchStateStore, AutoCloseable {
    /**
     * Guards the table, queue draining and the `closed` flag together.
     */
    private val lifecycleLock = Any()
    private val queue = ReferenceQueue<Any>()
    private val table = HashMap<Any, Any>()
    private var closed = false

    /** Atomically obtain or create one sidecar value per live target instance. */
    override fun acquire(target: Any, factory: Supplier<Any>): Any {
        synchronized(lifecycleLock) {
            expunge()
            checkOpen()
            table[LookupKey(target)]?.let { return it }
        }

        // The factory runs outside the lock, so two threads can each build a candidate for the
        // same target.
        val candidate = factory.get()
        check(candidate !== target) {
            "A sidecar value must not be its own target instance; it would never be collected"
        }

        var existing: Any? = null
        var published = false
        var rejected = false
        // Checks again because another thread may have published a value or closed the store while
        // the factory ran.
        synchronized(lifecycleLock) {
            expunge()
            if (closed) {
                rejected = true
            } else {
                existing = table[LookupKey(target)]
                if (existing == null) {
                    table[WeakKey(target, queue)] = candidate
                    published = true
                }
            }
        }
        if (published) return candidate

        // A rejected candidate or one that lost the race is closed if it is `AutoCloseable`, and
        // the winning value is returned.
        closeQuietly(candidate)
        if (rejected) error("Patch sidecar store is closed")
        // Not published and not rejected means a value for this target was found, so this is
        // non-null.
        return checkNotNull(existing)
    }

    override fun peek(target: Any): Any? = synchronized(lifecycleLock) {
        expunge()
        checkOpen()
        table[LookupKey(target)]
    }

    fun size(): Int = synchronized(lifecycleLock) {
        expunge()
        table.size
    }

    /**
     * `closed` is set under the lock before the values are taken, and the values are closed after
     * the lock is released.
     */
    fun clear() {
        val values = synchronized(lifecycleLock) {
            closed = true
            val values = table.values.toList()
            table.clear()
            // Pending queue entries refer to keys already cleared from the table, so they are
            // dropped.
            while (queue.poll() != null) Unit
            values
        }
        values.forEach(::closeQuietly)
    }

    override fun close() = clear()

    private fun checkOpen() {
        check(!closed) { "Patch sidecar store is closed" }
    }

    private fun expunge() {
        while (true) {
            val dead = queue.poll() ?: return
            // This removal finds the dead key because `WeakKey.equals` still matches its own
            // instance and its hash was fixed at construction.
            table.remove(dead)
        }
    }

    private fun closeQuietly(value: Any?) {
        // Values that are not `AutoCloseable` are skipped, and exceptions from `close` are
        // swallowed.
        val closeable = value as? AutoCloseable ?: return
        try {
            closeable.close()
        } catch (_: Exception) {
        }
    }

    private interface IdentityKey {
        /** Live target for resident keys, or the probe target for lookup keys. */
        fun referent(): Any?
    }

    private class WeakKey(
        referent: Any,
        queue: ReferenceQueue<Any>,
    ) : WeakReference<Any>(referent, queue), IdentityKey {
        /**
         * Captured up front so the hash stays the same after the referent is cleared.
         */
        private val identityHash = System.identityHashCode(referent)

        override fun referent(): Any? = get()

        override fun hashCode(): Int = identityHash

        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            val key = other as? IdentityKey ?: return false
            // A cleared key equals nothing but itself, so a new target can never match a dead
            // entry.
            val mine = get() ?: return false
            return mine === key.referent()
        }
    }

    private class LookupKey(private val referent: Any) : IdentityKey {
        override fun referent(): Any = referent

        /**
         * Same hash as a `WeakKey` for the same live object, which lets `table` lookups reach the
         * resident entry.
         */
        override fun hashCode(): Int = System.identityHashCode(referent)

        override fun equals(other: Any?): Boolean {
            if (other === this) return true
            val key = other as? IdentityKey ?: return false
            return referent === key.referent()
        }
    }
}
