package dev.marrow.modulo.fabric.internal.platform

/**
 * Decides, one poll at a time, whether a shutdown wait keeps waiting, reports how long it has
 * been idle, or gives up.
 */
internal class ShutdownWaitBound(
    startNanos: Long,
    private val reportIdleNanos: Long,
    private val abandonQuietNanos: Long,
    private val abandonStalledNanos: Long,
) {
    /**
     * Only differences between times are used, so the clock's origin does not matter.
     */
    private var lastRealProgressNanos: Long = startNanos
    private var lastQueueActivityNanos: Long = startNanos
    private var lastReportNanos: Long = startNanos

    fun observe(
        now: Long,
        realProgress: Boolean,
        queueNonEmpty: Boolean,
    ): ShutdownWaitVerdict {
        if (realProgress) lastRealProgressNanos = now
        if (queueNonEmpty) lastQueueActivityNanos = now
        val stalledFor = now - lastRealProgressNanos
        // Quiet means neither real progress nor queued work since then.
        val quietFor = minOf(stalledFor, now - lastQueueActivityNanos)
        return when {
            // This is checked first because quietFor never exceeds stalledFor, so an idle wait is
            // abandoned as idle rather than as stalled.
            quietFor >= abandonQuietNanos -> ShutdownWaitVerdict.Abandon(
                "idle for ${quietFor / 1_000_000} ms with nothing left to run",
            )
            stalledFor >= abandonStalledNanos -> ShutdownWaitVerdict.Abandon(
                "no progress for ${stalledFor / 1_000_000} ms while the client queue stayed busy, " +
                    "so the work it was running was not this wait's",
            )
            // Reports are throttled to one per reportIdleNanos. Because lastReportNanos starts at
            // startNanos, the first report also needs that long since the start.
            quietFor >= reportIdleNanos && now - lastReportNanos >= reportIdleNanos -> {
                lastReportNanos = now
                // Truncated to whole milliseconds, so 2_500_999_999 ns is reported as 2500.
                ShutdownWaitVerdict.Report(quietFor / 1_000_000)
            }
            else -> ShutdownWaitVerdict.Wait
        }
    }
}
