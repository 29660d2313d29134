/*
 * Describes a stored schema by id, version, codec, optional migrations and an encoded-size cap,
 * and rejects bad values at construction.
 */
package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.Codec

/**
 * A versioned, opaquely encoded persistence schema with bounded encoded size.
 */
class DataType<T>(
    val id: String,
    val version: Int,
    val codec: Codec<T>,
    val maximumEncodedBytes: Int = DEFAULT_ENCODED_BYTES,
    val migrations: DataMigrations<T>? = null,
) {
    init {
        require(DATA_TYPE_ID_PATTERN.matches(id)) { "Invalid data type id: $id" }
        // Versions must fit an unsigned 16-bit range.
        require(version in 1..65535) { "version must be in 1..65535" }
        // The 8,192-byte default passes; 262,145 throws IllegalArgumentException.
        require(maximumEncodedBytes in 1..MAXIMUM_ENCODED_BYTES) {
            "maximumEncodedBytes must be in 1..$MAXIMUM_ENCODED_BYTES"
        }
    }

    companion object {
        const val DEFAULT_ENCODED_BYTES = 8 * 1024
        const val MAXIMUM_ENCODED_BYTES = 256 * 1024
    }

    override fun toString(): String = "DataType($id/v$version)"
}
