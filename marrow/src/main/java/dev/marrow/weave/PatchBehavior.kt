package dev.marrow.weave

/** Controls strictness of target resolution. */
public enum class PatchBehavior {
    /**
     * Default value of behavior in every patch annotation.
     */
    STRICT,

    STRUCTURAL,
}
