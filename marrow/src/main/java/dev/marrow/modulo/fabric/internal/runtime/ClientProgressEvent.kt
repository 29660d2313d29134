/*
 * Defines the closed set of progress events a client session can report, from start, trust, offer
 * and transfer through activation to an active profile, failure or deactivation.
 */
package dev.marrow.modulo.fabric.internal.runtime

/**
 * Being sealed, it lists every subtype here, so a when over it can be exhaustive without an else
 * branch.
 */
internal sealed interface ClientProgressEvent {
    data class SessionStarted(val serverIdentity: String) : ClientProgressEvent
    data class TrustResolved(val accepted: Boolean) : ClientProgressEvent
    data class OfferReceived(val packageCount: Int, val transferBytes: Long) : ClientProgressEvent
    /**
     * Dividing receivedBytes by totalBytes gives the fraction done, e.g. 512 of 2048 is 0.25.
     */
    data class TransferProgress(val receivedBytes: Long, val totalBytes: Long) : ClientProgressEvent
    data class Activating(val packageId: String) : ClientProgressEvent
    /**
     * durationNanos is in nanoseconds, so 1_500_000_000 means 1.5 seconds.
     */
    data class ProfileActive(
        val loaded: List<String>,
        val unloaded: List<String>,
        val retained: List<String>,
        val packageCount: Int,
        val packsReloaded: Boolean,
        val packsIn: List<String>,
        val packsOut: List<String>,
        val durationNanos: Long,
    ) : ClientProgressEvent
    data class SessionFailed(val diagnostic: String) : ClientProgressEvent
    /**
     * As a data object it is a single instance with a readable toString.
     */
    data object ProfileDeactivated : ClientProgressEvent
}
