/*
 * Proceeds from a zero-parameter node into the next method handle, either directly or inside a
 * patching frame opened by nested.
 */
package dev.marrow.weave

import java.lang.invoke.MethodHandle

public class Proceed0<T, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<Any?>,
) : Scope<T, R>(instance) {

    /**
     * An empty incoming array calls next with no arguments; any other size passes only
     * incoming[0], the stored leading element.
     */
    public operator fun invoke(): R =
        if (incoming.isEmpty()) next.invokeExact() as R else next.invokeExact(incoming[0]) as R

    public operator fun invoke(declarations: (Selection<T, R>).() -> Unit): R = nested(this, declarations) { invoke() }

}
