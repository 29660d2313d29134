package dev.marrow.modulo.bootstrap.handoff

/** Carries the handed-off entry and its context from pre-launch to client initialization. */
object HandoffHolder {
    @Volatile
    var entry: RuntimeEntry? = null

    @Volatile
    var context: HandoffContext? = null
}
