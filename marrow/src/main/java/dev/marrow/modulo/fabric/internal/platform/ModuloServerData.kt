package dev.marrow.modulo.fabric.internal.platform

/**
 * Modulo fields carried on a server list entry: the trusted endpoint and the
 * recorded compatibility with its endpoint.
 */
public interface ModuloServerData {
    public fun moduloTrustedEndpoint(): String?

    public fun setModuloTrustedEndpoint(value: String?)

    /**
     * The compat value is set together with its endpoint through setModuloCompat.
     */
    public fun moduloCompat(): String?

    public fun moduloCompatEndpoint(): String?

    public fun setModuloCompat(endpoint: String?, value: String?)
}
