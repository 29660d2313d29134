/*
 * Carries the client's hello acceptance fields and runs the shared modulo version check whenever
 * one is built.
 */
package dev.marrow.modulo.protocol.client

/** Hello acceptance carrying the client's build identity. */
public data class HelloResponse(
    val minecraftProtocol: Long,
    val wireMajor: Int,
    val wireRevision: Int,
    val packageAbi: Int,
    val clientBuildId: String,
    val maximumFrameBytes: Long,
    val maximumTransferWindow: Int,
    val moduloVersion: String = "0.7.1",
) {
    /**
     * Data class copy() also calls the constructor, so copied responses pass through this check
     * too.
     */
    init {
        ClientPayloadCodec.validateModuloVersion(moduloVersion)
    }
}
