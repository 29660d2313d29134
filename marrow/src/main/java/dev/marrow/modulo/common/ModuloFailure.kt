/*
 * Holds a failure code, a retryability and a message that must be non-blank and at most 2,048
 * characters. toString renders, for example, "INTERNAL(LATER): boom".
 */
package dev.marrow.modulo.common

public class ModuloFailure(
    public val code: ModuloFailureCode,
    public val retryability: ModuloRetryability,
    public val message: String,
) {
    init {
        require(message.isNotBlank()) { "Failure message must not be blank" }
        require(message.length <= MAXIMUM_MESSAGE_LENGTH) {
            "Failure message exceeds $MAXIMUM_MESSAGE_LENGTH characters"
        }
    }

    override fun toString(): String = "$code($retryability): $message"

    public companion object {
        public const val MAXIMUM_MESSAGE_LENGTH: Int = 2_048
    }
}
