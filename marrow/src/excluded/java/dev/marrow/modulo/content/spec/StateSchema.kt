/*
 * Holds an ordered list of state properties and rejects repeated property names when built; EMPTY
 * has no properties and VANILLA_LIQUID has a single "level" property with values "0" to "15".
 */
package dev.marrow.modulo.content.spec

import kotlin.jvm.JvmField

/** Ordered property axes. */
data class StateSchema(val properties: List<StatePropertySpec>) {
    init {
        val names = properties.map { it.name }
        require(names.toSet().size == properties.size) { "State schema repeats a property name" }
    }

    companion object {
        @JvmField
        val EMPTY: StateSchema = StateSchema(emptyList())
        @JvmField
        val VANILLA_LIQUID: StateSchema = StateSchema(
            listOf(StatePropertySpec("level", (0..15).map(Int::toString))),
        )
    }
}
