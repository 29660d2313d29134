/*
 * An IllegalStateException subtype that carries only a message, internal here.
 */
package dev.marrow.modulo.kernel.storage

internal class RetiredDocumentException(message: String) : IllegalStateException(message)
