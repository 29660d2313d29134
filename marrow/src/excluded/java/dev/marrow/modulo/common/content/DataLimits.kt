/*
 * Sets per-extension caps of 1024 resident documents and 16 MiB of document bytes.
 */
package dev.marrow.modulo.common.content

object DataLimits {
  const val RESIDENT_DOCUMENTS_PER_EXTENSION = 1024

  const val RESIDENT_DOCUMENT_BYTES_PER_EXTENSION = 16 * 1024 * 1024
}
