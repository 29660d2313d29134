@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution

/**
 * Attaches bodies to the selected reference method with two parameters.
 */
public class ReferenceWeaver2<P1, P2, R> @PublishedApi internal constructor(
    selection: Selection<P1, R>,
) : NodeWeaver<P1, R>(selection) {

    /** Attaches [body] to the selection; the body receives the parameters after P1. */
    @JvmName("member")
    public inline fun member(crossinline body: Proceed1<P1, P2, R>.(p2: P2) -> R): Last<R> =
        attach(selection) { scope: Proceed1<P1, P2, R>, p2: P2 -> scope.body(p2) }

    /** Attaches [body] to the selection; the body receives every parameter, P1 included. */
    @LowPriorityInOverloadResolution
    @JvmName("wide")
    public inline fun wide(crossinline body: Proceed2<R, P1, P2, R>.(p1: P1, p2: P2) -> R): Last<R> =
        attach(selection) { scope: Proceed2<R, P1, P2, R>, p1: P1, p2: P2 -> scope.body(p1, p2) }

}
