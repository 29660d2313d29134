package dev.marrow.modulo.client

/**
 * Client-only extension entry point.
 */
interface ClientSlice {
    /** Registers client-only content. */
    fun prepare(content: ClientContentFactories) {}

    /** Installs client-local wiring. */
    fun activate(context: ClientContext)
}
