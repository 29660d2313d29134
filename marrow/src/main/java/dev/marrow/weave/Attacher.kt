/*
 * Attaches a body to a selection; entering a scope throws unless overridden.
 */
package dev.marrow.weave

interface Attacher {
    fun attach(selection: Any, body: Any): Last<*>
    fun enter(scope: Scope<*, *>): AutoCloseable =
        throw IllegalStateException("nested declarations require a compiled invocation context")
}
