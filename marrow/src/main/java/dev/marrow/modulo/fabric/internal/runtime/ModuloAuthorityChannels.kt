package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.resources.Identifier

/** Fabric authority-channel identities and the list advertised to the peer. */
internal object ModuloAuthorityChannels {
    val PROXY: Identifier = identifier("modulo:proxy")
    val SERVER: Identifier = identifier("modulo:server")
    val ADVERTISED: List<Identifier> = listOf(PROXY, SERVER)

    /**
     * Splits at the first colon: "modulo:proxy" gives namespace "modulo" and path "proxy".
     */
    private fun identifier(value: String): Identifier =
        Identifier.fromNamespaceAndPath(value.substringBefore(':'), value.substringAfter(':'))
}
