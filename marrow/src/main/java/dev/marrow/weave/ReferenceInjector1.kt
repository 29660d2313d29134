@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.internal.LowPriorityInOverloadResolution
import kotlin.jvm.JvmName

/** One-parameter reference-selection injector. */
public class ReferenceInjector1<P1, R> @PublishedApi internal constructor(selection: Selection<P1, R>) :
    NodeInjector<P1, R>(selection) {

  /** Member hook; the body runs with the injection scope as receiver. */
  @JvmName("member")
  public inline fun member(noinline body: Injection<P1, R>.() -> Unit) {
    // The receiver lambda is wrapped into attach's explicit-scope form; body is captured there, so
    // it stays noinline.
    attach<Unit>(selection) { scope: Injection<P1, R> -> body(scope) }
  }

  /** Widening hook; the first parameter is passed as an argument. */
  @LowPriorityInOverloadResolution
  @JvmName("wide")
  public inline fun wide(noinline body: Injection<R, R>.(P1) -> Unit) {
    // The scope is typed on R, so P1 arrives as an argument.
    attach<Unit>(selection) { scope: Injection<R, R>, p1: P1 -> body(scope, p1) }
  }
}
