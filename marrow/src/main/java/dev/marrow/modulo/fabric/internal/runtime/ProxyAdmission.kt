package dev.marrow.modulo.fabric.internal.runtime

/** State of the wait for proxy evidence. */
internal enum class ProxyAdmission {
    PENDING,

    OBSERVED,

    /**
     * The wait has ended without evidence, unlike PENDING.
     */
    ABSENT,
}
