@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution

/**
 * Attaches bodies to the selected reference method with one parameter.
 */
public class ReferenceWeaver1<P1, R> @PublishedApi internal constructor(
    selection: Selection<P1, R>,
) : NodeWeaver<P1, R>(selection) {

    /** Attaches [body] to the selection; the body receives the parameters after P1. */
    @JvmName("member")
    public inline fun member(crossinline body: Proceed0<P1, R>.() -> R): Last<R> =
        attach(selection) { scope: Proceed0<P1, R> -> scope.body() }

    /** Attaches [body] to the selection; the body receives every parameter, P1 included. */
    @LowPriorityInOverloadResolution
    @JvmName("wide")
    public inline fun wide(crossinline body: Proceed1<R, P1, R>.(p1: P1) -> R): Last<R> =
        attach(selection) { scope: Proceed1<R, P1, R>, p1: P1 -> scope.body(p1) }

}
