/*
 * Validates scope ID material and shortens any ID over 128 characters by keeping a readable prefix
 * and adding a hash of the full text.
 */
package dev.marrow.modulo.kernel.lifecycle

import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.Sha256
import kotlin.text.Charsets

private val DERIVED_SCOPE_ID_PATTERN = Regex("[A-Za-z0-9._:-]+")
private const val HASH_MARKER = ":sha256:"
private const val SHA256_CHARACTERS = 64

// Keeps a hashed ID within the 128-character limit.
private val READABLE_PREFIX_CHARACTERS = 128 - HASH_MARKER.length - SHA256_CHARACTERS

fun derivedScopeId(candidate: String): ScopeId {
    require(DERIVED_SCOPE_ID_PATTERN.matches(candidate)) {
        "Derived scope ID material contains invalid characters"
    }
    // An empty candidate has already failed the pattern check, which needs at least one character.
    if (candidate.length <= 128) return ScopeId(candidate)

    val digest = Sha256.of(candidate.toByteArray(Charsets.UTF_8)).value
    // Example: a 200-character candidate keeps its first 56 characters, then the marker and the
    // digest.
    return ScopeId(candidate.take(READABLE_PREFIX_CHARACTERS) + HASH_MARKER + digest)
}
