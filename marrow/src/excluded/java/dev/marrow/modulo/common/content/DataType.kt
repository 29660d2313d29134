package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.Codec

/** Versioned, size-bounded codec for persisted values, with optional migrations from older versions. */
class DataType<T>(
  val id: String,
  val version: Int,
  val codec: Codec<T>,
  val maximumEncodedBytes: Int = Int.MAX_VALUE,
  val migrations: DataMigrations<T>? = null,
) {
  /**
   * Default maximumEncodedBytes of Int.MAX_VALUE leaves only the Int range as bound.
   */
  init {
    require(DATA_TYPE_ID_PATTERN.matches(id)) { "Invalid data type id: $id" }
    require(version >= 1) { "version must be positive" }
    require(maximumEncodedBytes > 0) { "maximumEncodedBytes must be positive" }
  }

  override fun toString(): String = "DataType($id/v$version)"
}
