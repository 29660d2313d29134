package dev.marrow.modulo.common.content

import dev.marrow.modulo.common.BoundedInput

/** Migrations from older stored schema versions to the current [DataType]. */
fun interface DataMigrations<T> {
    /**
     * Decodes input written under storedVersion and returns it as the current type.
     */
    fun migrate(storedVersion: Int, input: BoundedInput): T
}
