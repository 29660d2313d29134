/*
 * Keeps spec fields that no reader took, as raw key and byte pairs in strictly ascending key
 * order, so that TaggedSpecWriter can write them back out. Equality and hashing use array contents
 * rather than array identity, so two decodes of the same bytes compare equal.
 */
package dev.marrow.modulo.content.spec

import kotlin.jvm.JvmField

class UnknownSpecFields private constructor(internal val fields: List<Pair<String, ByteArray>>) {
    fun isEmpty(): Boolean = fields.isEmpty()
    override fun equals(other: Any?): Boolean = this === other || other is UnknownSpecFields && fields.size == other.fields.size &&
        fields.indices.all { index -> fields[index].first == other.fields[index].first && fields[index].second.contentEquals(other.fields[index].second) }
    /**
     * Each key and value hash is folded in order, so instances that are equal by contents get
     * equal hashes.
     */
    override fun hashCode(): Int = fields.fold(0) { hash, (key, value) -> 31 * hash + key.hashCode() * 31 + value.contentHashCode() }
    override fun toString(): String = "UnknownSpecFields(${fields.joinToString { it.first }})"
    companion object {
        @JvmField
        val EMPTY: UnknownSpecFields = UnknownSpecFields(emptyList())

        /** Validates key syntax and ascending order, then copies each value. */
        internal fun of(fields: List<Pair<String, ByteArray>>): UnknownSpecFields {
            // Empty input returns the shared EMPTY instance.
            if (fields.isEmpty()) return EMPTY
            fields.forEach { (key, _) -> require(TaggedSpec.KEY_PATTERN.matches(key)) { "Invalid spec field key: $key" } }
            fields.zipWithNext().forEach { (before, next) -> require(before.first < next.first) { "Unknown spec fields are not strictly ascending at ${next.first}" } }
            // Each array is copied, so later changes to the caller's arrays do not affect this
            // instance.
            return UnknownSpecFields(fields.map { (key, value) -> key to value.copyOf() })
        }
    }
}
