/*
 * Property names and values must fully match one or more lowercase letters, digits or underscores.
 */
package dev.marrow.modulo.content.spec

import kotlin.text.Regex

internal val PROPERTY_NAME_PATTERN = Regex("[a-z0-9_]+")
internal val PROPERTY_VALUE_PATTERN = Regex("[a-z0-9_]+")
