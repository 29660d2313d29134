package dev.marrow.modulo.protocol.version

/**
 * Modulo's pinned version.
 */
const val MODULO_VERSION_PIN = "0.13.0"
