/*
 * Regexes for identifier formats; channel IDs extend the package-ID form with "/v" and a version
 * of 1 or more, with no leading zero.
 */
package dev.marrow.modulo.common

import kotlin.text.Regex

internal val PACKAGE_ID_PATTERN = Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}")

internal val CHANNEL_ID_PATTERN =
    Regex("[a-z][a-z0-9_.-]{0,63}:[a-z][a-z0-9_.-]{0,63}/v[1-9][0-9]*")

internal val BUILD_ID_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")

internal val SCOPE_ID_PATTERN = Regex("[A-Za-z0-9._:-]+")

internal val SHA256_PATTERN = Regex("[0-9a-f]{64}")
