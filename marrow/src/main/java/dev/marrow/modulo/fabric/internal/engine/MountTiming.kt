package dev.marrow.modulo.fabric.internal.engine

import java.util.concurrent.atomic.AtomicLong

class MountTiming {
    companion object {
        /**
         * Marks a stamp that has not been set since the last stampMountBegin.
         */
        const val UNSTAMPED = -1L
    }

    private val mountBegin = AtomicLong(UNSTAMPED)
    private val activateEnter = AtomicLong(UNSTAMPED)
    private val activateExit = AtomicLong(UNSTAMPED)
    private val activateResultWritten = AtomicLong(UNSTAMPED)
    private val scopeFlip = AtomicLong(UNSTAMPED)
    private val flushedQueuedSends = AtomicLong(UNSTAMPED)

    /** Resets every stamp and opens a new attempt. */
    fun stampMountBegin(nanos: Long) {
        mountBegin.set(nanos)
        activateEnter.set(UNSTAMPED)
        activateExit.set(UNSTAMPED)
        activateResultWritten.set(UNSTAMPED)
        scopeFlip.set(UNSTAMPED)
        flushedQueuedSends.set(UNSTAMPED)
    }

    /** Keeps only the first stamp since the last reset. */
    fun stampActivateEnter(nanos: Long) {
        // The atomic update keeps a racing second caller from replacing the first stamp.
        activateEnter.updateAndGet { if (it == UNSTAMPED) nanos else it }
    }

    /** Overwritten on every call, so the last one wins. */
    fun stampActivateExit(nanos: Long) {
        activateExit.set(nanos)
    }

    fun stampActivateResultWritten(nanos: Long) {
        activateResultWritten.set(nanos)
    }

    fun stampScopeFlip(nanos: Long) {
        scopeFlip.set(nanos)
    }

    fun stampQueueFlushed(nanos: Long) {
        flushedQueuedSends.set(nanos)
    }

    /**
     * Each field is read on its own, so a concurrent stampMountBegin can mix stamps from two
     * attempts.
     */
    fun snapshot(): Snapshot = Snapshot(
        mountBeginNanos = mountBegin.get(),
        activateEnterNanos = activateEnter.get(),
        activateExitNanos = activateExit.get(),
        activateResultWrittenNanos = activateResultWritten.get(),
        scopeFlipNanos = scopeFlip.get(),
        queueFlushedNanos = flushedQueuedSends.get(),
    )

    /**
     * `flushedQueuedSends - activateResultWrittenNanos`, or a negative sentinel when either is
     * still [UNSTAMPED].
     */
    fun queuedSendWindowNanos(): Long {
        val written = activateResultWritten.get()
        val flushed = flushedQueuedSends.get()
        // Example: written 1000, flushed 1500 gives 500; flushed 900 gives 0 after clamping.
        if (written == UNSTAMPED || flushed == UNSTAMPED) return -1L
        // Never report a negative difference.
        return (flushed - written).coerceAtLeast(0L)
    }

    /**
     * `scopeFlipNanos - mountBeginNanos`; negative sentinel if either side is missing.
     */
    fun openingWindowNanos(): Long {
        val begin = mountBegin.get()
        val flip = scopeFlip.get()
        // Example: begin 200, flip 950 gives 750; -1 means the window cannot be measured yet.
        if (begin == UNSTAMPED || flip == UNSTAMPED) return -1L
        return (flip - begin).coerceAtLeast(0L)
    }

    /**
     * Immutable capture of one attempt's stamps.
     */
    data class Snapshot(
        val mountBeginNanos: Long,
        val activateEnterNanos: Long,
        val activateExitNanos: Long,
        val activateResultWrittenNanos: Long,
        val scopeFlipNanos: Long,
        val queueFlushedNanos: Long,
    )
}
