/*
 * Registers hooks for a P1-keyed selection carrying three extra arguments, P2 to P4, each body
 * wrapped in an adapter handed to attach.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.jvm.JvmName

public class ReferenceInjector4<P1, P2, P3, P4, R> @PublishedApi internal constructor(selection: Selection<P1, R>) :
    NodeInjector<P1, R>(selection) {
  @JvmName("member")
  public inline fun member(noinline body: Injection<P1, R>.(P2, P3, P4) -> Unit) {
    // Here p1 to p3 hold the P2 to P4 values.
    attach<Unit>(selection) { scope: Injection<P1, R>, p1: P2, p2: P3, p3: P4 -> body(scope, p1, p2, p3) }
  }

  @LowPriorityInOverloadResolution
  @JvmName("wide")
  public inline fun wide(noinline body: Injection<R, R>.(P1, P2, P3, P4) -> Unit) {
    // All four values, P1 first, reach body, with an Injection<R, R> scope.
    attach<Unit>(selection) { scope: Injection<R, R>, p1: P1, p2: P2, p3: P3, p4: P4 -> body(scope, p1, p2, p3, p4) }
  }
}
