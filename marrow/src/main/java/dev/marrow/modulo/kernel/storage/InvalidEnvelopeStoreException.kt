package dev.marrow.modulo.kernel.storage

import java.io.IOException

/**
 * A store file that breaks the envelope store format or its size bounds. Like its sibling
 * [ConflictingEnvelopeStoreException] it is an IOException, so it reaches the store's read and
 * write failure handlers.
 */
class InvalidEnvelopeStoreException(message: String, cause: Throwable? = null) : IOException(message, cause)
