package dev.marrow.weave.engine

/**
 * Rejects empty text, text longer than maximum, and any ISO control character.
 */
internal fun requireText(value: String, label: String, maximum: Int): String {
    require(value.isNotEmpty() && value.length <= maximum && value.chars().noneMatch { Character.isISOControl(it) }) {
        "Invalid $label"
    }
    return value
}

/**
 * Same checks as requireText, except an empty value is allowed.
 */
internal fun optionalText(value: String, label: String, maximum: Int): String {
    require(value.length <= maximum && value.chars().noneMatch { Character.isISOControl(it) }) { "Invalid $label" }
    return value
}
