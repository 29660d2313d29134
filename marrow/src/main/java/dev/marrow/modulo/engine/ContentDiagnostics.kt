/*
 * Receives content diagnostic lines one at a time; NONE discards them, and stateBand formats one
 * state-band line.
 */
package dev.marrow.modulo.engine

/** Sink for content diagnostic lines. */
internal fun interface ContentDiagnostics {
    fun emit(line: String)

    companion object {
        val NONE = ContentDiagnostics {}

        // A null kindId is written as "-", so the line always carries every field.
        fun stateBand(registryId: String, kindId: String?, base: Int, count: Int, entries: Int): String =
            "content.state-band registry=$registryId kind=${kindId ?: "-"} base=$base count=$count entries=$entries"
    }
}
