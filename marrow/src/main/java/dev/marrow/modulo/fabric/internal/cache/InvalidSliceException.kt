/*
 * Subtype of InvalidArtifactException, so handlers of the base type also catch it.
 */
package dev.marrow.modulo.fabric.internal.cache

internal class InvalidSliceException : InvalidArtifactException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
