/*
 * Calls the MethodHandle next with the captured incoming arguments, or with two caller-supplied
 * values taking the place of the first two; when whole is set, next gets one array rather than
 * spread values.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Inner2<T, E, P1, P2, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<out Any?>,
    private val whole: Boolean = false,
) : NodeScope<T, E>(instance) {
    /**
     * With incoming [a, b, c], invoke(x, y) calls next(x, y, c), so only a third value is carried
     * over.
     */
    public fun invoke(p1: P1, p2: P2): R =
        if (whole) {
            // The single array comes from replacing, given incoming and the two new values.
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(replacing(incoming, *arrayOf<Any?>(p1, p2))) as R
        } else if (incoming.size == 2) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(p1, p2, incoming[2]) as R
        }
    /**
     * Replays incoming as captured; invokeExact fails unless next's type matches this branch's
     * argument count.
     */
    public fun invoke(): R =
        if (whole) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming) as R
        } else if (incoming.size == 2) {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1]) as R
        } else {
            @Suppress("UNCHECKED_CAST")
            next.invokeExact(incoming[0], incoming[1], incoming[2]) as R
        }
    /**
     * Each overload runs its invoke through nested, with this scope and the block.
     */
    public fun invoke(declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke() }
    public fun invoke(p1: P1, p2: P2, declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke(p1, p2) }
}
