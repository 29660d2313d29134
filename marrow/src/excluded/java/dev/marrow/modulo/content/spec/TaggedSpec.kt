/*
 * A key is a letter followed by up to 63 ASCII letters or digits.
 */
package dev.marrow.modulo.content.spec

import kotlin.text.Regex

internal object TaggedSpec {
    const val MAXIMUM_KEY_BYTES: Int = 64
    val KEY_PATTERN: Regex = Regex("[a-zA-Z][a-zA-Z0-9]{0,63}")
}
