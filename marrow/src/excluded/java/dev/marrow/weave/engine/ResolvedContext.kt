/*
 * Pairs context types with resolved local slots; isEmpty checks only the type list, not slots.
 */
package dev.marrow.weave.engine

import java.lang.constant.ClassDesc

internal class ResolvedContext(
    val types: List<ClassDesc>,
    val slots: List<LocalFrames.ResolvedLocal>,
) {
    val isEmpty: Boolean
        get() = types.isEmpty()

    companion object {
        val EMPTY = ResolvedContext(emptyList(), emptyList())
    }
}
