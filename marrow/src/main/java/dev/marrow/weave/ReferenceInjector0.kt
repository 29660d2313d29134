/*
 * Adapts a Unit-receiver node selection so that a body can be attached to it as an injection.
 */
package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmName

public class ReferenceInjector0<R> @PublishedApi internal constructor(selection: Selection<Unit, R>) : NodeInjector<Unit, R>(selection) {

    /**
     * body is crossinline because it runs inside the lambda passed to attach, and JvmName sets the
     * JVM method name to wide.
     */
    public @JvmName("wide") inline operator fun invoke(crossinline body: (Injection<R, R>).() -> Unit) {
        attach<Unit>(selection) { scope: Injection<R, R> -> body(scope) }
    }

}
