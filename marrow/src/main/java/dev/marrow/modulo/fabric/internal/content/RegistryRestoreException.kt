package dev.marrow.modulo.fabric.internal.content

/** Registry state could not be restored. */
internal open class RegistryRestoreException(message: String) : IllegalStateException(message)
