/*
 * Closed set of events a client session reports, from start through trust, offer, transfer and
 * activation to an active profile, a failure or deactivation, so a `when` over them can cover
 * every case.
 */
package dev.marrow.modulo.fabric.internal.runtime

internal sealed interface ClientProgressEvent {
    data class SessionStarted(val serverIdentity: String) : ClientProgressEvent
    data class TrustResolved(val accepted: Boolean) : ClientProgressEvent
    data class OfferReceived(val packageCount: Int, val transferBytes: Long) : ClientProgressEvent
    data class TransferProgress(val receivedBytes: Long, val totalBytes: Long) : ClientProgressEvent
    data class Activating(val packageId: String) : ClientProgressEvent
    data class ProfileActive(val packageCount: Int) : ClientProgressEvent
    data class SessionFailed(val diagnostic: String) : ClientProgressEvent
    data object ProfileDeactivated : ClientProgressEvent
}
