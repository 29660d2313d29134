package dev.marrow.modulo.client

/**
 * A declaration of a client-registry value lane bound at a registry field:
 * the [holderClass] holding the field, the [fieldName], and the [valueType].
 *
 * A lane is accepted only when [holderClass] lies under one of
 * [ALLOWED_HOLDER_PREFIXES].
 */
data class ClientMapperLane(
    val holderClass: String,
    val fieldName: String,
    val valueType: String,
) {
    init {
        // Only empty strings are rejected; a blank value such as a single space passes.
        require(holderClass.isNotEmpty() && fieldName.isNotEmpty() && valueType.isNotEmpty()) {
            "A client mapper lane declares a holder class, field name, and value type"
        }
        // Each prefix ends in a dot, so a package like net.minecraftx does not match.
        require(ALLOWED_HOLDER_PREFIXES.any { holderClass.startsWith(it) }) {
            "Client mapper holder $holderClass is outside the game and loader packages"
        }
    }

    companion object {
        /**
         * Exposed as a static field for Java callers.
         */
        @JvmField
        val ALLOWED_HOLDER_PREFIXES: List<String> = listOf("net.minecraft.", "net.fabricmc.")
    }
}
