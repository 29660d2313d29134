package dev.marrow.weave

import kotlin.PublishedApi
import kotlin.jvm.JvmField

/**
 * Holds the instance being acted on and the value carried along the chain.
 */
public abstract class Scope<T, E> @PublishedApi internal constructor(
    @PublishedApi internal val instance: Any?,
) {

    /** The value carried along the chain. */
    @JvmField
    @PublishedApi
    internal var carried: Any? = null

    /** The bound instance this scope acts on, as T. */
    public val self: T
        /**
         * T is erased at runtime, so this cast never checks anything; a mismatched or null
         * instance passes here and fails only where the caller uses it as T.
         */
        @Suppress("UNCHECKED_CAST")
        get() = instance as T

    /** Yields the current scope. */
    @PublishedApi
    internal open fun current(): Scope<*, *> = this

    /** Opens a new chain on the current scope. */
    public inline val weave: NodeWeaver<T, E>
        get() = NodeWeaver(Selection(current()))

    /** Opens a new chain on the current scope. */
    public inline val inject: NodeInjector<T, E>
        get() = NodeInjector(Selection(current()))

}
