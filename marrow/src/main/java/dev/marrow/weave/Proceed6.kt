/*
 * Proceeds from a six-parameter node into the next method handle, with the stored or replacement
 * arguments, optionally inside a patching frame; the size of incoming determines whether a leading
 * element is passed ahead of the parameters.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed6<T, P1, P2, P3, P4, P5, P6, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * Exactly 6 incoming entries means the new values alone are passed; otherwise incoming[0] is
     * passed first and the remaining stored entries are ignored.
     */
    public operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6): R =
        if (incoming.size == 6) next.invokeExact(p1, p2, p3, p4, p5, p6) as R else next.invokeExact(incoming[0], p1, p2, p3, p4, p5, p6) as R

    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

    /**
     * The frame is entered before the replacement call and closed after it returns or throws.
     */
    public operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke(p1, p2, p3, p4, p5, p6) }

    // Proceeds with the original incoming arguments
    public operator fun invoke(): R =
        if (incoming.size == 6) next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3], incoming[4], incoming[5]) as R else next.invokeExact(incoming[0], incoming[1], incoming[2], incoming[3], incoming[4], incoming[5], incoming[6]) as R

}
