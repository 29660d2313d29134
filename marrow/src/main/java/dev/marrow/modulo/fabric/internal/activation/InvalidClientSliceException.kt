package dev.marrow.modulo.fabric.internal.activation

/**
 * Unchecked IllegalStateException subtype for invalid client slices, with or without a cause.
 */
internal class InvalidClientSliceException : IllegalStateException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
