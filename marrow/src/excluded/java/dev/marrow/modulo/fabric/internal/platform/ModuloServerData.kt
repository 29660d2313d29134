package dev.marrow.modulo.fabric.internal.platform

/**
 * Extra modulo state carried by a server list entry; entries are cast to this interface.
 */
internal interface ModuloServerData {
    /**
     * ModuloStatusCompatibility.apply clears this first and sets it only when a modulo
     * advertisement decodes.
     */
    fun moduloStatus(): Boolean

    fun setModuloStatus(value: Boolean)

    fun moduloTrustedEndpoint(): String?

    fun setModuloTrustedEndpoint(value: String?)

    fun trustForNextConnection()

    fun consumeConnectionTrust(): Boolean
}
