/*
 * Calls the MethodHandle next with the captured incoming arguments, or with a caller's first
 * argument in their place; when whole is set, a single array is passed instead of spread values.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Inner1<T, E, P1, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<out Any?>,
    private val whole: Boolean = false,
) : NodeScope<T, E>(instance) {
    /**
     * With incoming [a, b], invoke(x) calls next(x, b); with [a], it calls next(x).
     */
    public fun invoke(p1: P1): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(replacing(incoming, *arrayOf<Any?>(p1))) as R
        } else if (incoming.size == 1) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, incoming[1]) as R
        }
    /**
     * Replays incoming unchanged; invokeExact needs next's type to match the argument count of
     * whichever branch runs.
     */
    public fun invoke(): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming) as R
        } else if (incoming.size == 1) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0]) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1]) as R
        }
    /**
     * Hands this scope, the block and the matching invoke to nested.
     */
    public fun invoke(declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke() }
    public fun invoke(p1: P1, declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke(p1) }
}
