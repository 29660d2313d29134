/*
 * Proceeds from a three-parameter node into the next method handle, replaying the stored arguments
 * or substituting new ones, and optionally applying declarations inside a patching frame for the
 * duration of the call.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed3<T, P1, P2, P3, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * A size of exactly 3 means there is no leading element; any other size puts incoming[0] ahead
     * of the three new values.
     */
    public operator fun invoke(p1: P1, p2: P2, p3: P3): R =
        if (incoming.size == 3) next.invokeExact(p1, p2, p3) as R else next.invokeExact(incoming[0], p1, p2, p3) as R

    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

    public operator fun invoke(p1: P1, p2: P2, p3: P3, declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke(p1, p2, p3) }

    // Proceeds with the original incoming arguments
    public operator fun invoke(): R =
        if (incoming.size == 3) next.invokeExact(incoming[0], incoming[1], incoming[2]) as R else next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3]) as R

}
