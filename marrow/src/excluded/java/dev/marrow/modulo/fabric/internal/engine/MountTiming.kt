/*
 * Collects six nanosecond stamps for one mount, each in its own AtomicLong that starts at
 * UNSTAMPED, and derives two intervals from pairs of them. Each stamp method overwrites its field,
 * except the activate-enter stamp, which keeps the first value written. snapshot, the window
 * methods and describe read the fields one at a time, so a read racing a stamp may mix old and new
 * values. A window is -1 when either end is unstamped, and a negative span is clamped to 0.
 */
package dev.marrow.modulo.fabric.internal.engine

import java.util.concurrent.atomic.AtomicLong

/**
 * Per-mount timing measurements: monotonic nanos stamped at the engine
 * boundaries, read back to compute the queued-send and opening windows.
 *
 * All fields are AtomicLong so stamps may come from different threads
 * without explicit locking.
 */
class MountTiming {
    private val mountBegin = AtomicLong(UNSTAMPED)
    private val activateEnter = AtomicLong(UNSTAMPED)
    private val activateExit = AtomicLong(UNSTAMPED)
    private val activateResultWritten = AtomicLong(UNSTAMPED)
    private val scopeFlip = AtomicLong(UNSTAMPED)
    private val flushedQueuedSends = AtomicLong(UNSTAMPED)

    fun stampMountBegin(nanos: Long) = mountBegin.set(nanos)

    fun stampActivateEnter(nanos: Long) {
        // Only the first call takes effect: stamps of 100 and then 250 leave 100. A later call
        // that finds a real value returns it unchanged.
        activateEnter.updateAndGet { current -> if (current == UNSTAMPED) nanos else current }
    }

    fun stampActivateExit(nanos: Long) = activateExit.set(nanos)
    fun stampActivateResultWritten(nanos: Long) = activateResultWritten.set(nanos)
    fun stampScopeFlip(nanos: Long) = scopeFlip.set(nanos)
    fun stampQueueFlushed(nanos: Long) = flushedQueuedSends.set(nanos)

    fun snapshot(): Snapshot = Snapshot(
        mountBeginNanos = mountBegin.get(),
        activateEnterNanos = activateEnter.get(),
        activateExitNanos = activateExit.get(),
        activateResultWrittenNanos = activateResultWritten.get(),
        scopeFlipNanos = scopeFlip.get(),
        queueFlushedNanos = flushedQueuedSends.get(),
    )

    /** Nanos between the activation result being written and the queue flush; -1 if either stamp is missing. */
    fun queuedSendWindowNanos(): Long {
        val written = activateResultWritten.get()
        val flushed = flushedQueuedSends.get()
        // Example: written 1000 and flushed 4500 give 3500; flushed 900 gives 0 through the clamp;
        // an unstamped flush gives -1.
        return if (written == UNSTAMPED || flushed == UNSTAMPED) -1L
        else (flushed - written).coerceAtLeast(0L)
    }

    /**
     * Measures from mount begin to scope flip, using the same -1 and clamp rules as the
     * queued-send window.
     */
    fun openingWindowNanos(): Long {
        val begin = mountBegin.get()
        val flip = scopeFlip.get()
        return if (begin == UNSTAMPED || flip == UNSTAMPED) -1L
        else (flip - begin).coerceAtLeast(0L)
    }

    fun describe(): String = "mountTiming[begin=${fmt(mountBegin.get())} " +
        "activateEnter=${fmt(activateEnter.get())} " +
        "activateExit=${fmt(activateExit.get())} " +
        "resultWritten=${fmt(activateResultWritten.get())} " +
        "scopeFlip=${fmt(scopeFlip.get())} " +
        "queueFlush=${fmt(flushedQueuedSends.get())} " +
        "queuedSendWindowNanos=${fmt(queuedSendWindowNanos())} " +
        "openingWindowNanos=${fmt(openingWindowNanos())}]"

    /**
     * A missing window is returned as -1, which equals UNSTAMPED, so describe prints it as "-"
     * too.
     */
    private fun fmt(value: Long): String = if (value == UNSTAMPED) "-" else value.toString()

    data class Snapshot(
        val mountBeginNanos: Long,
        val activateEnterNanos: Long,
        val activateExitNanos: Long,
        val activateResultWrittenNanos: Long,
        val scopeFlipNanos: Long,
        val queueFlushedNanos: Long,
    )

    companion object {
        // Any field holding -1 reads as not stamped, whether it was never set or was set to -1.
        const val UNSTAMPED = -1L
    }
}
