package dev.marrow.modulo.common

/** Typed coder that writes values to a [BoundedOutput] and reads them from a [BoundedInput]. */
public interface Codec<T : Any> {
    public fun encode(value: T, output: BoundedOutput)
    /**
     * Must return a non-null value, because T is bounded by Any.
     */
    public fun decode(input: BoundedInput): T
}
