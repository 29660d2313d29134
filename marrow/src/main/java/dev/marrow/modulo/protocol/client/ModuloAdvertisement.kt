/*
 * Holds the wire version numbers and the Minecraft protocol number being advertised.
 */
package dev.marrow.modulo.protocol.client

data class ModuloAdvertisement(
    val wireMajor: Int,
    val wireRevision: Int,
    val minecraftProtocol: Int,
)
