/*
 * Collects the entry and byte ceilings for stored data as compile-time constants, some derived
 * from others.
 */
package dev.marrow.modulo.common.content

/** Canonical data-holder limits. */
object DataLimits {
    const val MAXIMUM_ENTRIES_PER_HOLDER = 256
    const val MAXIMUM_BYTES_PER_HOLDER = 1024 * 1024

    const val MAXIMUM_ENTRIES_PER_CHUNK = 64
    const val MAXIMUM_BYTES_PER_CHUNK = 32 * 1024

    const val SERVER_STORE_MAXIMUM_BYTES = 4 * 1024 * 1024

    const val DOCUMENT_MAXIMUM_BYTES = 256 * 1024
    const val DOCUMENT_MAXIMUM_ENTRIES = 256

    const val RESIDENT_DOCUMENTS_PER_EXTENSION = 1024
    const val RESIDENT_DOCUMENT_BYTES_PER_EXTENSION = 16 * 1024 * 1024

    /**
     * These alias the per-holder limits, so changing MAXIMUM_BYTES_PER_HOLDER (1,048,576 bytes) or
     * MAXIMUM_ENTRIES_PER_HOLDER changes the client store too.
     */
    const val CLIENT_STORE_MAXIMUM_BYTES = MAXIMUM_BYTES_PER_HOLDER
    const val CLIENT_STORE_MAXIMUM_ENTRIES = MAXIMUM_ENTRIES_PER_HOLDER
}
