package dev.marrow.modulo.content

/** A local archive cannot be trusted as opaque executable payload. */
class PackArchiveException(message: String) : IllegalArgumentException(message)
