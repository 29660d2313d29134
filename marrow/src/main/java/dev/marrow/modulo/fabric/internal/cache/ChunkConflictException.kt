/*
 * An IOException subtype that carries only a message.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException

class ChunkConflictException(message: String) : IOException(message)
