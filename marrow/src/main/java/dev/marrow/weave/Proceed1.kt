/*
 * Proceeds from a one-parameter node into the next method handle, using either the original
 * argument or a replacement, and optionally first applying declarations in a patching frame.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed1<T, P1, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * Size 1 means incoming holds only the argument; any other size is treated as a leading
     * element at index 0 followed by it, so p1 replaces incoming[1] and the leading element is
     * kept.
     */
    public operator fun invoke(p1: P1): R =
        if (incoming.size == 1) next.invokeExact(p1) as R else next.invokeExact(incoming[0], p1) as R

    /**
     * Replays the original argument inside the frame.
     */
    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

    public operator fun invoke(p1: P1, declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke(p1) }

    // Proceeds with the original incoming arguments
    public operator fun invoke(): R =
        if (incoming.size == 1) next.invokeExact(incoming[0]) as R else next.invokeExact(incoming[0], incoming[1]) as R

}
