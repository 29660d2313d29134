/*
 * Strong identity wrapper for lookups; equals an IdentityKey holding the same object.
 */
package dev.marrow.weave

class IdentityProbe(private val instance: Any) : Identified {
    override fun referent(): Any? = instance

    override fun hashCode(): Int = System.identityHashCode(instance)

    override fun equals(other: Any?): Boolean =
        other is Identified && instance === other.referent()
}
