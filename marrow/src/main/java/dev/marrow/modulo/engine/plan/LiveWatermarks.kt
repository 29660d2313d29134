package dev.marrow.modulo.engine.plan

/**
 * The size of each live registry and state table, keyed by name.
 */
data class LiveWatermarks(
    val registrySizes: Map<String, Int>,
    val stateSizes: Map<String, Int>,
)
