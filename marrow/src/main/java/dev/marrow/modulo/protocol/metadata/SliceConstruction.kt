/*
 * Maps each slice construction mode to its text token; parse matches tokens exactly and throws
 * InvalidDescriptorException otherwise.
 */
package dev.marrow.modulo.protocol.metadata

enum class SliceConstruction(val token: String) {
    OBJECT("object"),
    CONSTRUCTOR("constructor");

    companion object {
        fun parse(token: String): SliceConstruction =
            entries.firstOrNull { it.token == token }
                ?: throw InvalidDescriptorException("Invalid slice construction: $token")
    }
}
