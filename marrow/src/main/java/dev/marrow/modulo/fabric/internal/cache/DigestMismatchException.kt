/*
 * An IOException subtype thrown when contents fail digest or identity checks.
 */
package dev.marrow.modulo.fabric.internal.cache

import java.io.IOException

class DigestMismatchException(message: String) : IOException(message)
