package dev.marrow.modulo.content.spec

/**
 * A [BlockSpec]'s block entity; [ticking] says whether it ticks.
 */
data class BlockEntitySpec(
    val ticking: Boolean = false,
)
