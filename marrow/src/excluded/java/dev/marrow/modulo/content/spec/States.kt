package dev.marrow.modulo.content.spec

import kotlin.text.Regex

/**
 * One or more lowercase letters, digits or underscores.
 */
private val PROPERTY_NAME_PATTERN = Regex("[a-z0-9_]+")
private val PROPERTY_VALUE_PATTERN = Regex("[a-z0-9_]+")
