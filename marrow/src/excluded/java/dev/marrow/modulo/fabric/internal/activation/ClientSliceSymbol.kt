/*
 * Immutable record of a client slice's owner class internal name, its construction and its hooks.
 * The owner and hooks are checked at creation, and error messages are cut to 128 characters.
 */
package dev.marrow.modulo.fabric.internal.activation

internal data class ClientSliceSymbol(
    val ownerInternalName: String,
    val construction: ClientSliceConstruction,
    val hooks: Set<String>,
) {
    init {
        require(ownerInternalName.length <= MAX_OWNER_LENGTH && OWNER_INTERNAL_NAME.matches(ownerInternalName)) {
            "Invalid slice owner: ${ownerInternalName.take(DIAGNOSTIC_LENGTH)}"
        }
        // At most one hook is allowed, and it must be "prepare", so an empty set passes.
        require(hooks.size <= 1 && hooks.all { it == "prepare" }) {
            "Invalid client slice hooks: ${hooks.joinToString(",").take(DIAGNOSTIC_LENGTH)}"
        }
    }

    private companion object {
        const val MAX_OWNER_LENGTH = 512
        const val DIAGNOSTIC_LENGTH = 128
        /**
         * One or more slash-separated segments of letters, digits, underscores or dollars, with no
         * leading, trailing or doubled slash.
         */
        val OWNER_INTERNAL_NAME = Regex("[A-Za-z0-9_\$]+(/[A-Za-z0-9_\$]+)*")
    }
}
