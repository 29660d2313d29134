package dev.marrow.modulo.fabric.internal.activation

/** Receives a report for each patch dropped for an extension, with its selector and reason. */
internal fun interface PatchDropSink {
    /**
     * packageId names the extension whose patch was dropped.
     */
    fun report(packageId: String, selector: String, reason: String)
}
