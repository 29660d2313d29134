package dev.marrow.modulo.fabric.internal.content

import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer

import net.minecraft.server.packs.repository.Pack

/**
 * Holds the currently-active connection's [ConnectionServerDataPacks] so the
 * static [appendTo] can reach it.
 */
object ClientDataPackBridge {

    private val active = AtomicReference<ConnectionServerDataPacks?>(null)

    internal fun bind(source: ConnectionServerDataPacks) {
        // Replaces any bound source unconditionally; unbind clears only the source that is still
        // bound.
        active.set(source)
    }

    /** Unbinds only if [source] is still the bound owner. */
    internal fun unbind(source: ConnectionServerDataPacks): Boolean =
        active.compareAndSet(source, null)

    /**
     * JvmStatic lets Java callers invoke appendTo without going through INSTANCE.
     */
    @JvmStatic
    fun appendTo(consumer: Consumer<Pack>) {
        // Nothing is appended while no connection is bound.
        active.get()?.appendTo(consumer)
    }
}
