@file:Suppress("NOTHING_TO_INLINE")

package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmName

/** Zero-parameter reference-selection weaver. */
public class ReferenceWeaver0<R> @PublishedApi internal constructor(selection: Selection<Unit, R>) :
    NodeWeaver<Unit, R>(selection) {

  /** Around hook on the selected reference; the body's result is returned from the hook. */
  @JvmName("wide")
  public inline fun wide(noinline body: Proceed0<R, R>.() -> R): Last<R> =
    attach(selection) { scope: Proceed0<R, R> -> body(scope) }
}
