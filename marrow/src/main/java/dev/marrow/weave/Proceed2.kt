/*
 * Proceeds from a two-parameter node into the next method handle with the original or replacement
 * arguments, optionally wrapped by nested so that declarations apply only during that one call.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed2<T, P1, P2, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * With incoming [r, a, b], invoke(x, y) calls next(r, x, y); with [a, b], it calls next(x, y).
     */
    public operator fun invoke(p1: P1, p2: P2): R =
        if (incoming.size == 2) next.invokeExact(p1, p2) as R else next.invokeExact(incoming[0], p1, p2) as R

    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

    /**
     * The replacement arguments are passed only after the frame is entered and the declarations
     * have run.
     */
    public operator fun invoke(p1: P1, p2: P2, declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke(p1, p2) }

    // Proceeds with the original incoming arguments
    public operator fun invoke(): R =
        if (incoming.size == 2) next.invokeExact(incoming[0], incoming[1]) as R else next.invokeExact(incoming[0], incoming[1], incoming[2]) as R

}
