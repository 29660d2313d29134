package dev.marrow.modulo.protocol.client

/**
 * HelloRequest payload: versions, server build id, receive limits, and
 * Modulo version.
 */
data class HelloRequest(
    val minecraftProtocol: Long,
    val wireMajor: Int,
    val wireRevision: Int,
    val packageAbi: Int,
    val serverBuildId: String,
    val maximumFrameBytes: Long,
    val maximumTransferWindow: Int,
    val moduloVersion: String = "0.13.0",
) {
    /**
     * Construction throws if validateModuloVersion rejects the version, including the default
     * value.
     */
    init {
        ClientPayloadCodec.validateModuloVersion(moduloVersion)
    }
}
