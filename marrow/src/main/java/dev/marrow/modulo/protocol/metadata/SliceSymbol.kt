package dev.marrow.modulo.protocol.metadata

/**
 * The slice class a descriptor names: its JVM internal name, how an instance is obtained, and the
 * optional hooks the manifest declares (for a client slice only `prepare`).
 */
data class SliceSymbol(
    val ownerInternalName: String,
    val construction: SliceConstruction,
    val hooks: Set<String>,
)
