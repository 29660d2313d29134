package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.fabric.internal.runtime.ClientProgressEvent
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressListener
import java.util.Locale
import kotlin.ranges.coerceIn

/**
 * Folds sync progress into the single line the overlay draws. Updates happen under the lock; the
 * line itself is volatile so readers can take a snapshot without locking.
 */
internal class ClientSyncStatus : ClientProgressListener {
    private val lock = Any()
    /**
     * Written only under the lock but read without it, so the render thread sees the latest line.
     */
    @Volatile
    private var line: String? = null
    /**
     * Read and written only under the lock.
     */
    private var suppressed = false

    /** The text to draw right now, or null while there is nothing to show. */
    fun line(): String? = line

    /** Hides the line now and discards further progress until the next session-started event. */
    fun clear() {
        synchronized(lock) {
            suppressed = true
            line = null
        }
    }

    override fun onProgress(event: ClientProgressEvent) {
        synchronized(lock) {
            // A new session lifts a previous clear.
            if (event is ClientProgressEvent.SessionStarted) {
                suppressed = false
            }
            // This check comes after the SessionStarted reset, so the event that lifts a clear is
            // also shown.
            if (suppressed) {
                return
            }
            line = describe(event)
        }
    }

    private fun describe(event: ClientProgressEvent): String? = when (event) {
        is ClientProgressEvent.SessionStarted -> "$PREFIX contacting this server"
        // A refused profile shows nothing.
        is ClientProgressEvent.TrustResolved -> if (event.accepted) "$PREFIX preparing extensions" else null
        is ClientProgressEvent.OfferReceived ->
            // Nothing to transfer means every package is already present.
            if (event.transferBytes <= 0L) {
                "$PREFIX ${packages(event.packageCount)} already downloaded"
            } else {
                "$PREFIX downloading ${packages(event.packageCount)} (${bytes(event.transferBytes)})"
            }

        is ClientProgressEvent.TransferProgress -> transfer(event.receivedBytes, event.totalBytes)
        is ClientProgressEvent.Activating -> "$PREFIX activating extensions"
        // The sync is done: the line hides.
        is ClientProgressEvent.ProfileActive -> null
        // A failed session hides the line.
        is ClientProgressEvent.SessionFailed -> null
        // ProfileDeactivated is matched by value, with no is-check. The when has no else branch,
        // so every event kind must be listed.
        ClientProgressEvent.ProfileDeactivated -> null
    }

    private fun transfer(receivedBytes: Long, totalBytes: Long): String {
        // With no usable total, only the received amount is shown and no percentage.
        if (totalBytes <= 0L) {
            return "$PREFIX downloading ${bytes(receivedBytes)}"
        }
        // Clamping keeps the percentage within 0..100. For example, 3_000 received of 2_000 shows
        // 2_000 and 100%.
        val received = receivedBytes.coerceIn(0L, totalBytes)
        // Integer division truncates, so 1_999 of 2_000 shows 99% and 100% appears only when the
        // transfer is complete.
        val percent = received * 100L / totalBytes
        return "$PREFIX downloading ${bytes(received)} / ${bytes(totalBytes)} ($percent%)"
    }

    /**
     * A count of zero reads "0 extensions".
     */
    private fun packages(count: Int): String = if (count == 1) "1 extension" else "$count extensions"

    private fun bytes(value: Long): String = when {
        // Locale.ROOT keeps the decimal point fixed whatever the default locale. For example,
        // 1_572_864 bytes formats as "1.5 MiB".
        value >= MIB -> "%.1f MiB".format(Locale.ROOT, value.toDouble() / MIB)
        value >= KIB -> "%.1f KiB".format(Locale.ROOT, value.toDouble() / KIB)
        else -> "$value B"
    }

    private companion object {
        const val PREFIX = "modulo:"
        const val KIB = 1_024L
        const val MIB = 1_048_576L
    }
}
