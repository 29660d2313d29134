@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package dev.marrow.weave

import kotlin.internal.LowPriorityInOverloadResolution

/**
 * Attaches bodies to the selected reference method with four parameters.
 */
public class ReferenceWeaver4<P1, P2, P3, P4, R> @PublishedApi internal constructor(
    selection: Selection<P1, R>,
) : NodeWeaver<P1, R>(selection) {

    /** Attaches [body] to the selection; the body receives the parameters after P1. */
    @JvmName("member")
    public inline fun member(crossinline body: Proceed3<P1, P2, P3, P4, R>.(p2: P2, p3: P3, p4: P4) -> R): Last<R> =
        attach(selection) { scope: Proceed3<P1, P2, P3, P4, R>, p2: P2, p3: P3, p4: P4 -> scope.body(p2, p3, p4) }

    /** Attaches [body] to the selection; the body receives every parameter, P1 included. */
    @LowPriorityInOverloadResolution
    @JvmName("wide")
    public inline fun wide(crossinline body: Proceed4<R, P1, P2, P3, P4, R>.(p1: P1, p2: P2, p3: P3, p4: P4) -> R): Last<R> =
        attach(selection) { scope: Proceed4<R, P1, P2, P3, P4, R>, p1: P1, p2: P2, p3: P3, p4: P4 -> scope.body(p1, p2, p3, p4) }

}
