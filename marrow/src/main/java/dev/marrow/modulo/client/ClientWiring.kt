package dev.marrow.modulo.client

/** Undoable client wiring. */
interface ClientWiring {
    /** Short log description. */
    val describe: String
    /** Attaches callbacks or presentation state. */
    fun install()

    /** Makes [install]'s effects invisible. */
    fun undo()

    /** Proves [install]'s effects are invisible. */
    fun proveUndone(): Boolean
}
