/*
 * Tracks runtime teardowns that are still running so that shutdown can wait for them. begin hands
 * out a Ticket only while admission is open. Ticket.finish reports the ticket once: it leaves the
 * active set, and its future completes with the failure or null. closeAdmissionAndAwait shuts
 * admission, takes and clears the active tickets and any failures recorded earlier, then pumps the
 * ShutdownWait until each ticket's future is done. It gathers every failure into one
 * FabricRuntimeCloseFailures, which throws them together.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean

internal class FabricTeardownTracker {
    private val lock = Any()
    private val active = LinkedHashSet<Ticket>()
    private val completedFailures = ArrayList<Throwable>()
    private var accepting = true

    fun begin(): Ticket =
        synchronized(lock) {
            check(accepting) { "Fabric runtime teardown admission is closed" }
            Ticket(this).also(active::add)
        }

    fun closeAdmissionAndAwait(wait: ShutdownWait) {
        val (snapshot, priorFailures) = synchronized(lock) {
            // A repeat call after admission has closed finds nothing pending, because begin then
            // throws and finished stops recording failures, so it returns at once.
            if (!accepting && active.isEmpty() && completedFailures.isEmpty()) return
            accepting = false
            active.toList().also { active.clear() } to
                completedFailures.toList().also { completedFailures.clear() }
        }
        var interrupted = false
        val failures = FabricRuntimeCloseFailures()
        priorFailures.forEach(failures::record)
        snapshot.forEach { ticket ->
            if (!wait.pumpUntil(
                    { ticket.completion.isDone },
                    { null },
                    { "a runtime teardown that began before shutdown has not finished" },
                )
            ) return@forEach

            // An interrupt only retries get on the same done future, and the interrupt is
            // remembered, so no ticket's failure is lost.
            while (true) {
                try {
                    ticket.completion.get()?.let(failures::record)
                    break
                } catch (_: InterruptedException) {
                    interrupted = true
                } catch (failure: ExecutionException) {
                    failures.record(failure.cause ?: failure)
                    break
                }
            }
        }
        // The interrupt flag is restored only after all tickets have been read, so it cannot cut
        // short the later waits.
        if (interrupted) Thread.currentThread().interrupt()
        failures.throwIfAny()
    }

    private fun finished(ticket: Ticket, failure: Throwable?) {
        // compareAndSet makes repeated finish calls no-ops, so a ticket is removed and completed
        // only once.
        if (!ticket.finished.compareAndSet(false, true)) return
        synchronized(lock) {
            active.remove(ticket)
            // After admission closes, the closing thread reads this failure from the ticket's
            // future, so storing it here as well would report it twice.
            if (accepting && failure != null) completedFailures += failure
        }
        // The future is completed outside the lock, so whatever runs when it completes does not
        // hold the tracker lock.
        ticket.completion.complete(failure)
    }

    internal class Ticket(private val owner: FabricTeardownTracker) {
        internal val completion = CompletableFuture<Throwable?>()
        internal val finished = AtomicBoolean()

        fun finish(failure: Throwable? = null) {
            owner.finished(this, failure)
        }
    }
}
