package dev.marrow.modulo.common

/** Typed coder that writes values to a [BoundedOutput] and reads them from a [BoundedInput]. */
public interface Codec<T> {
    public fun encode(value: T, output: BoundedOutput)
    public fun decode(input: BoundedInput): T
}
