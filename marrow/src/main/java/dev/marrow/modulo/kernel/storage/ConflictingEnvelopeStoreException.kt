package dev.marrow.modulo.kernel.storage

import java.io.IOException

/**
 * A store file changed since it was last read, so a guarded write refused to replace it.
 */
class ConflictingEnvelopeStoreException(message: String) : IOException(message)
