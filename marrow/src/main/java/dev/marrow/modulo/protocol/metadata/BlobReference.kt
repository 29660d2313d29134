/*
 * Pairs a Sha256 digest with a size; equality compares both fields.
 */
package dev.marrow.modulo.protocol.metadata

import dev.marrow.modulo.common.Sha256

data class BlobReference(val digest: Sha256, val size: Long)
