package dev.marrow.weave

import java.lang.ref.ReferenceQueue
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty

/**
 * A per-receiver cell, lazily initialized by [init] on first read. Receivers are keyed weakly
 * by identity, so an entry is dropped once its receiver has been collected.
 */
class Attached<K : Any, V : Any>(private val init: (K) -> V, internal val owner: Class<*>) {
    private val cells = ConcurrentHashMap<Any, Any>()
    private val gone = ReferenceQueue<Any>()
    private val making = Any()

    init {
        Attachments.register(this)
    }

    operator fun getValue(receiver: K, property: KProperty<*>): V {
        expunge()
        // Lock-free read; the probe matches stored weak keys by receiver identity without
        // allocating a reference.
        cells[IdentityProbe(receiver)]?.let {
            @Suppress("UNCHECKED_CAST")
            return unmasked(it) as V
        }
        // Rechecked under the lock so init runs at most once per live receiver.
        return synchronized(making) {
            cells[IdentityProbe(receiver)]?.let {
                @Suppress("UNCHECKED_CAST")
                return@synchronized unmasked(it) as V
            }
            // ConcurrentHashMap rejects null values, so null is stored as NULL.
            init(receiver).also { cells[IdentityKey(receiver, gone)] = it ?: NULL }
        }
    }

    /** Forgets every cell and closes the values that are [AutoCloseable]. */
    fun close() {
        // Values are closed after the lock is released.
        val values = synchronized(making) {
            val snapshot = cells.values.toList()
            cells.clear()
            snapshot
        }
        for (value in values) (unmasked(value) as? AutoCloseable)?.close()
    }

    private fun expunge() {
        while (true) {
            // A cleared key still removes its own entry, because equals matches on this === other.
            cells.remove(gone.poll() ?: return)
        }
    }

    private companion object {
        val NULL = Any()

        fun unmasked(value: Any): Any? = if (value === NULL) null else value
    }
}

/** Creates an [Attached] owned by the calling class. */
fun <K : Any, V : Any> attached(init: (K) -> V): Attached<K, V> =
    Attached(init, CALLER.callerClass)

private val CALLER: StackWalker =
    StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
