/*
 * Data class pairing a start flag with a set of instruction ordinals; equality compares both.
 */
package dev.marrow.weave.engine

internal data class ShiftedEmission(
    val atStart: Boolean,
    val afterInstructionOrdinals: Set<Int>
)
