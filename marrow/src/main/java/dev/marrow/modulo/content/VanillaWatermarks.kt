package dev.marrow.modulo.content

/**
 * Per-registry vanilla-entry counts plus block/fluid state-id watermarks.
 */
data class VanillaWatermarks(
    val registrySizes: Map<ContentRegistryKind, Int>,
    val blockStates: Int,
    val fluidStates: Int,
    /**
     * The same vanilla watermark for every native environment registry, keyed by
     * its string registry key.
     */
    val nativeRegistrySizes: Map<String, Int> = emptyMap(),
)
