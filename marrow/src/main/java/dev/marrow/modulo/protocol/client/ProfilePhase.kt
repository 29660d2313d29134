package dev.marrow.modulo.protocol.client

/** Profile phases with their wire values. */
enum class ProfilePhase(val wire: Int) {
    /**
     * No phase uses wire value 0.
     */
    ROUTE(1),
}
