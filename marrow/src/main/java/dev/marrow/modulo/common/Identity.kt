/*
 * Regex patterns that package, channel, build, scope and SHA-256 identifiers are matched against.
 */
package dev.marrow.modulo.common

/**
 * Matches two colon-separated parts, each starting with a lowercase letter.
 */
internal val PACKAGE_ID_PATTERN =
    Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}")

internal val CHANNEL_ID_PATTERN =
    Regex("[a-z0-9_.-]+:[a-z0-9_./-]+")

internal val BUILD_ID_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")

internal val SCOPE_ID_PATTERN = Regex("[A-Za-z0-9._:-]+")

internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")
