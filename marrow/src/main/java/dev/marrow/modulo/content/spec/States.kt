/*
 * Regexes for state property names and values.
 */
package dev.marrow.modulo.content.spec

/** Property-name syntax. */
internal val PROPERTY_NAME_PATTERN = Regex("[a-z][a-z0-9_]{0,63}")
/**
 * Values may start with a digit, unlike names.
 */
internal val PROPERTY_VALUE_PATTERN = Regex("[a-z0-9_]{1,64}")
