/*
 * Proceeds from a five-parameter node into the next method handle, either replaying the original
 * arguments or substituting new ones, optionally under declarations applied in a patching frame
 * that nested opens and closes around the call.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed5<T, P1, P2, P3, P4, P5, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * For example, incoming [r, a, b, c, d, e] with invoke(v1..v5) calls next(r, v1, v2, v3, v4,
     * v5).
     */
    public operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5): R =
        if (incoming.size == 5) next.invokeExact(p1, p2, p3, p4, p5) as R else next.invokeExact(incoming[0], p1, p2, p3, p4, p5) as R

    /**
     * The declarations apply only while the original arguments are replayed.
     */
    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

    public operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke(p1, p2, p3, p4, p5) }

    // Proceeds with the original incoming arguments
    public operator fun invoke(): R =
        if (incoming.size == 5) next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3], incoming[4]) as R else next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3], incoming[4], incoming[5]) as R

}
