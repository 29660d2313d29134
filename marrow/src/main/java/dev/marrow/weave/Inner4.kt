/*
 * Calls the MethodHandle next with the captured incoming arguments, or with four caller-supplied
 * values standing in for the first four; when whole is set, next receives one array rather than
 * spread values.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Inner4<T, E, P1, P2, P3, P4, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<out Any?>,
    private val whole: Boolean = false,
) : NodeScope<T, E>(instance) {
    /**
     * With incoming [a, b, c, d, e], invoke(w, x, y, z) calls next(w, x, y, z, e); with four
     * incoming values, next(w, x, y, z).
     */
    public fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R =
        if (whole) {
            // The array handed on comes from replacing, given incoming and the four new values.
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(replacing(incoming, *arrayOf<Any?>(p1, p2, p3, p4))) as R
        } else if (incoming.size == 4) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2, p3, p4) as R
        } else {
            // This branch reads index 4, so it expects exactly five incoming values.
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2, p3, p4, incoming[4]) as R
        }
    /**
     * Replays incoming unchanged; invokeExact fails unless next's type matches this branch's
     * argument count.
     */
    public fun invoke(): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming) as R
        } else if (incoming.size == 4) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3]) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3], incoming[4]) as R
        }
    /**
     * Each overload runs its invoke through nested, with this scope and the block.
     */
    public fun invoke(declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke() }
    public fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke(p1, p2, p3, p4) }
}
