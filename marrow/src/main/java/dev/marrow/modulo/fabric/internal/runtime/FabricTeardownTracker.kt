/*
 * Tracks in-flight teardowns as tickets under one lock. begin admits a ticket, Ticket.finish
 * removes it and records its failure, and closeAdmissionAndAwait stops admission and waits for the
 * admitted tickets. Failures of tickets that finish while admission is open are kept as text
 * descriptions, newest eight only. Tickets that finish after the close deliver their failure
 * through their completion future instead.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tracks running Fabric teardowns as tickets. Shutdown closes admission, waits for every admitted
 * ticket and reports their failures together with failures of tickets that finished earlier.
 */
internal class FabricTeardownTracker {
    private val lock = Any()
    private val active = LinkedHashSet<Ticket>()
    private val completedFailures = ArrayDeque<String>()
    private var accepting = true

    /** Admits one teardown; fails once admission is closed. */
    fun begin(): Ticket =
        synchronized(lock) {
            check(accepting) { "Fabric runtime teardown admission is closed" }
            Ticket(this).also(active::add)
        }

    /**
     * Closes admission and pumps [wait] until every ticket admitted before this call has finished,
     * then throws the collected failures, if any.
     */
    fun closeAdmissionAndAwait(wait: ShutdownWait) {
        val snapshot: List<Ticket>
        val priorFailures: List<String>
        synchronized(lock) {
            // A repeat call after everything has drained returns without waiting or throwing.
            if (!accepting && active.isEmpty() && completedFailures.isEmpty()) return
            accepting = false
            // Active tickets move into the snapshot. Their later finish calls find nothing to
            // remove and, with admission closed, store no description, so their failure reaches
            // this method only through completion.
            snapshot = active.toList()
            active.clear()
            priorFailures = completedFailures.toList()
            completedFailures.clear()
        }

        val failures = FabricRuntimeCloseFailures()
        for (earlier in priorFailures) {
            failures.record(IllegalStateException(earlier))
        }
        var interrupted = false
        for (ticket in snapshot) {
            // When pumpUntil returns false, the ticket is skipped without recording anything for
            // it.
            if (!wait.pumpUntil(
                    isDone = { ticket.completion.isDone },
                    progress = { null },
                    subject = { "a runtime teardown that began before shutdown has not finished" },
                )) {
                continue
            }
            // get is retried after an interruption; the interrupt is remembered and restored on
            // the thread once every ticket has been handled.
            while (true) {
                try {
                    ticket.completion.get()?.let(failures::record)
                    break
                } catch (_: InterruptedException) {
                    interrupted = true
                } catch (error: ExecutionException) {
                    failures.record(error.cause ?: error)
                    break
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        failures.throwIfAny()
    }

    private fun finished(
        ticket: Ticket,
        failure: Throwable?,
    ) {
        // compareAndSet runs before the lock, so a second finish returns without touching the set
        // or the queue.
        if (!ticket.finished.compareAndSet(false, true)) return
        synchronized(lock) {
            active.remove(ticket)
            if (accepting && failure != null) {
                completedFailures.addLast(describe(failure))
                // Keeps only the newest eight descriptions: adding a ninth removes the oldest.
                while (completedFailures.size > RETAINED_FAILURES) completedFailures.removeFirst()
            }
        }
        ticket.completion.complete(failure)
    }

    private fun describe(failure: Throwable): String {
        // Walks the cause chain to its deepest cause. For A caused by B caused by C, the text is
        // A's description plus "; caused by" and C's class and message.
        val root = generateSequence(failure.cause) { it.cause }.lastOrNull()
            ?.takeIf { it !== failure }
            ?.let { "; caused by ${it.javaClass.name}: ${it.message}" }.orEmpty()
        return "earlier teardown failed: ${failure.javaClass.name}: ${failure.message}$root"
    }

    internal class Ticket(private val owner: FabricTeardownTracker) {
        internal val completion = CompletableFuture<Throwable?>()
        internal val finished = AtomicBoolean()

        /** Completes this ticket; only the first call counts. */
        fun finish(failure: Throwable? = null) {
            owner.finished(this, failure)
        }
    }

    private companion object {
        const val RETAINED_FAILURES = 8
    }
}
