package dev.marrow.modulo.content

import java.io.IOException

/** Fail-closed rejection of a library archive that cannot execute safely. */
class LibraryArchiveException : IOException {
    /**
     * Extends IOException, so callers catching IOException also receive these rejections.
     */
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
