package dev.marrow.modulo.fabric.internal.content

/**
 * Per-target accumulator of extracted entries; [committedSize] stays -1 until a size is committed.
 */
internal class NormalizedRegistry(
    val target: NormalizationTarget,
    val entries: MutableList<ExtractedClientLocal> = mutableListOf(),
) {
    /**
     * Using -1 keeps "not committed" apart from a committed size of zero.
     */
    var committedSize: Int = -1
}
