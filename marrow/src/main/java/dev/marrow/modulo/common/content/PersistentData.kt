/*
 * Holds the id pattern that DataType checks, which matches the content key pattern.
 */
package dev.marrow.modulo.common.content

internal val DATA_TYPE_ID_PATTERN = Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")
