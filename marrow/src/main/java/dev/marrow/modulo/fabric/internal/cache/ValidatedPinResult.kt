package dev.marrow.modulo.fabric.internal.cache

/**
 * The state of a descriptor pin after validation.
 */
internal sealed interface ValidatedPinResult {
    data class Valid(val pin: ContentAddressedCache.PinnedObject) : ValidatedPinResult
    data object Missing : ValidatedPinResult
    /**
     * Carries the reason the artifact failed validation.
     */
    data class InvalidArtifact(val diagnostic: String) : ValidatedPinResult
}
