package dev.marrow.weave

/** Base scope for node-keyed injections. Adds [exit], which ends the injection by throwing [WeaveExit]. */
@Suppress("unused")
abstract class NodeScope<T, E>(instance: Any?) : Scope<T, E>(instance) {
    /** Throws [WeaveExit] carrying [value]; never returns. */
    fun exit(value: E): Nothing = throw WeaveExit(value)
}
