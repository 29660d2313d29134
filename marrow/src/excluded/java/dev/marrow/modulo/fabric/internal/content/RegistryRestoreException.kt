package dev.marrow.modulo.fabric.internal.content

/**
 * Raised when a registry content restore cannot be finished safely.
 */
internal open class RegistryRestoreException(message: String) : IllegalStateException(message)
