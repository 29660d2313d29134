package dev.marrow.modulo.protocol.client

/** Session-opening hello: the offer's wire revisions, package ABI, server build identity and limits. */
public data class HelloRequest(
    val minecraftProtocol: Long,
    val wireMajor: Int,
    val wireRevision: Int,
    val packageAbi: Int,
    val serverBuildId: String,
    val maximumFrameBytes: Long,
    val maximumTransferWindow: Int,
    val moduloVersion: String = "0.7.1",
) {
    /**
     * Construction, including through copy(), fails for any version the validator rejects.
     */
    init {
        ClientPayloadCodec.validateModuloVersion(moduloVersion)
    }
}
