/*
 * An IllegalStateException subtype that adds nothing beyond its message.
 */
package dev.marrow.modulo.fabric.internal.content

class ContentStageException(message: String) : IllegalStateException(message)
