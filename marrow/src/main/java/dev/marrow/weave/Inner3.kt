/*
 * Calls the MethodHandle next with the captured incoming arguments, or with three caller-supplied
 * values standing in for the first three; when whole is set, a single array goes through instead
 * of spread values.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Inner3<T, E, P1, P2, P3, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<out Any?>,
    private val whole: Boolean = false,
) : NodeScope<T, E>(instance) {
    /**
     * With incoming [a, b, c, d], invoke(x, y, z) calls next(x, y, z, d); with three incoming
     * values, next(x, y, z).
     */
    public fun invoke(p1: P1, p2: P2, p3: P3): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(replacing(incoming, *arrayOf<Any?>(p1, p2, p3))) as R
        } else if (incoming.size == 3) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2, p3) as R
        } else {
            // This branch reads index 3, so it expects exactly four incoming values.
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2, p3, incoming[3]) as R
        }
    /**
     * Replays incoming as captured; invokeExact needs next's type to match the argument count of
     * the chosen branch.
     */
    public fun invoke(): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming) as R
        } else if (incoming.size == 3) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1], incoming[2]) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3]) as R
        }
    /**
     * Both overloads pass this scope, the block and the matching invoke to nested.
     */
    public fun invoke(declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke() }
    public fun invoke(p1: P1, p2: P2, p3: P3, declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke(p1, p2, p3) }
}
