package dev.marrow.modulo.kernel.storage

/**
 * Signals a document whose stored state conflicts with the state a write expected.
 */
class ConflictingDocumentException(message: String) : IllegalStateException(message)
