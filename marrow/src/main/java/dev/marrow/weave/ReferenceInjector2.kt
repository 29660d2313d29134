/*
 * Registers hooks for a P1-keyed selection that carries one extra argument of type P2, each body
 * wrapped in an adapter handed to attach.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.jvm.JvmName

public class ReferenceInjector2<P1, P2, R> @PublishedApi internal constructor(selection: Selection<P1, R>) :
    NodeInjector<P1, R>(selection) {
  @JvmName("member")
  public inline fun member(noinline body: Injection<P1, R>.(P2) -> Unit) {
    // The adapter's p1 holds the P2 value, not a P1.
    attach<Unit>(selection) { scope: Injection<P1, R>, p1: P2 -> body(scope, p1) }
  }

  /**
   * Loses to equally applicable overloads.
   */
  @LowPriorityInOverloadResolution
  @JvmName("wide")
  public inline fun wide(noinline body: Injection<R, R>.(P1, P2) -> Unit) {
    attach<Unit>(selection) { scope: Injection<R, R>, p1: P1, p2: P2 -> body(scope, p1, p2) }
  }
}
