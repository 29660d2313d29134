package dev.marrow.modulo.fabric.internal.content

/**
 * A registry normalization that refused to run; a specific kind of [RegistryRestoreException].
 */
internal class NormalizationRefusedException(message: String) : RegistryRestoreException(message)
