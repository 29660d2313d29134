package dev.marrow.modulo.common.content

/**
 * Typed access to values stored under declared data types.
 */
interface DataAccess {
    /**
     * Result is nullable; the DataType fixes T, so callers need no cast.
     */
    fun <T> get(type: DataType<T>): T?

    fun <T> set(type: DataType<T>, value: T)

    fun remove(type: DataType<*>)
}
