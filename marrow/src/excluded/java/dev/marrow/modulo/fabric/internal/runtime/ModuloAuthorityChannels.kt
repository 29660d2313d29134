/*
 * Defines the network and backend channel identifiers and the list of both that is advertised.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.resources.Identifier

object ModuloAuthorityChannels {
    val NETWORK = identifier("modulo:network")
    val BACKEND = identifier("modulo:backend")
    val ADVERTISED: List<Identifier> = listOf(NETWORK, BACKEND)

    /**
     * Splits at the first colon, so "modulo:network" gives namespace "modulo" and path "network".
     */
    private fun identifier(value: String): Identifier =
        Identifier.fromNamespaceAndPath(value.substringBefore(':'), value.substringAfter(':'))
}
