/*
 * Registers hooks for a P1-keyed selection carrying four extra arguments, P2 to P5; member passes
 * only those four, wide passes all five.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.jvm.JvmName

public class ReferenceInjector5<P1, P2, P3, P4, P5, R> @PublishedApi internal constructor(selection: Selection<P1, R>) :
    NodeInjector<P1, R>(selection) {
  @JvmName("member")
  public inline fun member(noinline body: Injection<P1, R>.(P2, P3, P4, P5) -> Unit) {
    // Adapter names lag by one: p1 to p4 hold P2 to P5.
    attach<Unit>(selection) { scope: Injection<P1, R>, p1: P2, p2: P3, p3: P4, p4: P5 -> body(scope, p1, p2, p3, p4) }
  }

  /**
   * Ranks below other equally applicable overloads during resolution.
   */
  @LowPriorityInOverloadResolution
  @JvmName("wide")
  public inline fun wide(noinline body: Injection<R, R>.(P1, P2, P3, P4, P5) -> Unit) {
    attach<Unit>(selection) { scope: Injection<R, R>, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5 -> body(scope, p1, p2, p3, p4, p5) }
  }
}
