/*
 * Weak key hashed by identity, equal to any Identified with the same referent.
 */
package dev.marrow.weave

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

class IdentityKey(referent: Any, queue: ReferenceQueue<Any>) :
    WeakReference<Any>(referent, queue), Identified {
    /**
     * Captured now so the hash survives the referent's collection.
     */
    private val hash = System.identityHashCode(referent)

    override fun referent(): Any? = get()

    override fun hashCode(): Int = hash

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Identified) return false
        // Once cleared, the key equals only itself.
        val left = get() ?: return false
        return left === other.referent()
    }
}
