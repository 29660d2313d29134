package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.Registry

/**
 * One registry whose normalization this restore runs, with its watermark and delta keys.
 */
internal class NormalizationTarget(
    val registryId: String,
    val registry: Registry<*>,
    val watermark: Int,
    val deltaKeys: Set<String>,
)
