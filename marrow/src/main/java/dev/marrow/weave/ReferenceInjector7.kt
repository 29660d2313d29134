/*
 * Registers hooks for a P1-keyed selection carrying six extra arguments, P2 to P7, each body
 * wrapped in an adapter passed to attach with the same selection.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.jvm.JvmName

public class ReferenceInjector7<P1, P2, P3, P4, P5, P6, P7, R> @PublishedApi internal constructor(selection: Selection<P1, R>) :
    NodeInjector<P1, R>(selection) {
  @JvmName("member")
  public inline fun member(noinline body: Injection<P1, R>.(P2, P3, P4, P5, P6, P7) -> Unit) {
    // p1 to p6 carry the P2 to P7 values.
    attach<Unit>(selection) { scope: Injection<P1, R>, p1: P2, p2: P3, p3: P4, p4: P5, p5: P6, p6: P7 -> body(scope, p1, p2, p3, p4, p5, p6) }
  }

  @LowPriorityInOverloadResolution
  @JvmName("wide")
  public inline fun wide(noinline body: Injection<R, R>.(P1, P2, P3, P4, P5, P6, P7) -> Unit) {
    // All seven values reach body in declared order.
    attach<Unit>(selection) { scope: Injection<R, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, p7: P7 -> body(scope, p1, p2, p3, p4, p5, p6, p7) }
  }
}
