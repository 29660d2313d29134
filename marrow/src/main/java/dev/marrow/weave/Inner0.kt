package dev.marrow.weave

import java.lang.invoke.MethodHandle

/**
 * Calls [next] with the incoming arguments, spread one by one or, when [whole] is set, passed as a
 * single array.
 */
public class Inner0<T, E, R> internal constructor(
    instance: Any?,
    private val next: MethodHandle,
    private val incoming: Array<out Any?>,
    private val whole: Boolean = false,
) : NodeScope<T, E>(instance) {
    /**
     * invokeExact throws WrongMethodTypeException unless next's type matches each call below
     * exactly, arity included.
     */
    public fun invoke(): R =
        when {
            whole -> {
                @Suppress("UNCHECKED_CAST")
                next.invokeExact(incoming) as R
            }
            incoming.isEmpty() -> {
                @Suppress("UNCHECKED_CAST")
                next.invokeExact() as R
            }
            else -> {
                // Only incoming[0] is passed, so next must take exactly one argument here.
                @Suppress("UNCHECKED_CAST")
                next.invokeExact(incoming[0]) as R
            }
        }
    public fun invoke(declarations: Selection<T, E>.() -> Unit): R = nested(this, declarations) { invoke() }
}
