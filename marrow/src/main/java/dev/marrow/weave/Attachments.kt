package dev.marrow.weave

import java.lang.ref.WeakReference

/** Registry of live [Attached] instances, closed by the class loaders of their owners. */
object Attachments {
    private val all = ArrayList<WeakReference<Attached<*, *>>>()

    internal fun register(attached: Attached<*, *>) {
        synchronized(all) { all.add(WeakReference(attached)) }
    }

    /** Closes the cells owned by [loaders]' classes and releases their registry entries. */
    fun close(loaders: Collection<ClassLoader?>) {
        val mine = synchronized(all) {
            // Drops entries whose Attached was already collected.
            all.removeIf { it.get() == null }
            // Entries owned by other loaders stay registered.
            val selected = all.filter { it.get()?.owner?.classLoader in loaders }
            all.removeAll(selected.toSet())
            selected.mapNotNull { it.get() }
        }
        // Closed outside the registry lock, so register is not blocked.
        for (attached in mine) attached.close()
    }
}
