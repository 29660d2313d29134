/*
 * Base IOException for rejected cache artifacts, optionally carrying a cause.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException

internal open class InvalidArtifactException : IOException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
