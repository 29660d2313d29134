package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.CompositeRegistration
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.RegistrationOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Tracks profile-scoped native ingresses so they can be closed before patches are drained. */
internal class NativeLifecycle {
    /**
     * Guarded by this lock, and cleared when the close wave takes its snapshot.
     */
    private val registrations = ArrayList<NativeRegistration>()
    private val drained = CompletableFuture<Void>()
    /**
     * Set once by closeBeforePatchDrain and never reset, so later tracking attempts are rejected.
     */
    private var closed = false

    /** Registers a native ingress while preserving its declaring package. */
    fun ingressOwner(
        extension: ExtensionIdentity,
        scope: RegistrationOwner,
    ): RegistrationOwner =
        object : RegistrationOwner {
            // The registration returned by the scope is the one tracked and closed later.
            override fun own(registration: Registration): Registration = track(extension, scope.own(registration))

            override fun composite(): CompositeRegistration {
                val registration = scope.composite()
                // Tracked before it is returned, so on a closing lifecycle the caller gets an
                // exception, not a live composite.
                track(extension, registration)
                return registration
            }
        }

    private fun track(
        extension: ExtensionIdentity,
        registration: Registration,
    ): Registration =
        synchronized(this) {
            // After the wave starts, a new registration would escape the snapshot, so it is closed
            // at once and rejected.
            if (closed) {
                val failure = IllegalStateException("native client lifecycle is already closing")
                try {
                    registration.close()
                } catch (error: VirtualMachineError) {
                    // VM errors are rethrown as they are, with the lifecycle failure attached
                    // where possible.
                    try {
                        error.addSuppressed(failure)
                    } catch (ignored: Throwable) {
                        // Best effort only; the original error is rethrown either way.
                    }
                    throw error
                } catch (closeFailure: Throwable) {
                    // Other close failures ride along on the IllegalStateException.
                    failure.addSuppressed(closeFailure)
                }
                throw failure
            }
            registrations += NativeRegistration(extension, registration)
            registration
        }

    /**
     * Starts the close wave once, walking each extension's registrations newest-first on its own
     * thread. The returned future completes after every close has returned, exceptionally if any
     * close failed; later calls return the same future.
     */
    fun closeBeforePatchDrain(): CompletableFuture<Void> {
        val closeOrder =
            synchronized(this) {
                if (closed) {
                    // Repeat calls share the first wave's future and start no second wave.
                    return drained
                }
                closed = true
                // Reversed so the newest registration closes first; cleared so nothing is kept
                // after handoff.
                registrations.reversed().also { registrations.clear() }
            }
        // groupBy keeps list order, so each extension still walks newest-first, while extensions
        // run in parallel.
        val byExtension = closeOrder.groupBy { it.extension.packageId.value }
        val closeFailures = ConcurrentHashMap<String, MutableList<Throwable>>()
        val walks =
            byExtension.map { (packageId, group) ->
                closeExtension(packageId, group, closeFailures)
            }
        val future = CompletableFuture.allOf(*walks.toTypedArray())
        future.whenComplete { _, failure ->
            val failures = ProfileShutdownFailures()
            // Collected in byExtension key order rather than finish order, so failure reporting is
            // deterministic.
            byExtension.keys.forEach { packageId -> closeFailures[packageId]?.forEach(failures::record) }
            failure?.let(failures::record)
            // With no registrations, allOf is already complete and drained completes normally.
            failures.failureOrNull()?.let(drained::completeExceptionally) ?: drained.complete(null)
        }
        return drained
    }

    /**
     * Walks one extension's ingresses newest-first on its own virtual thread, recording any close
     * failures in [sink] under [packageId]. The returned future completes once the walk has ended.
     */
    private fun closeExtension(
        packageId: String,
        group: List<NativeRegistration>,
        sink: ConcurrentHashMap<String, MutableList<Throwable>>,
    ): CompletableFuture<Void> {
        val walked = CompletableFuture<Void>()
        // One thread per extension keeps a slow close from holding up other extensions.
        Thread.startVirtualThread {
            try {
                val failures = mutableListOf<Throwable>()
                for (entry in group) {
                    val id = inFlightIds.incrementAndGet()
                    // The entry lets outstandingCloses show a close that has not returned.
                    inFlight[id] =
                        InFlightClose(
                            extension = packageId,
                            registration = entry.registration.javaClass.name,
                            thread = Thread.currentThread().toString(),
                            startedAtNanos = System.nanoTime(),
                        )
                    try {
                        entry.registration.close()
                    } catch (failure: Throwable) {
                        failures += failure
                    } finally {
                        // Removed even when close throws, so only running closes stay listed.
                        inFlight.remove(id)
                    }
                }
                if (failures.isNotEmpty()) {
                    // Only extensions with at least one failure get an entry in the sink.
                    sink[packageId] = failures
                }
            } finally {
                // Always release the waiter, even if the walk itself fails.
                walked.complete(null)
            }
        }
        return walked
    }

    // Closes currently running in the close wave, keyed by a per-close id: which extension is
    // inside which registration's close(), on which thread, and since when.
    private val inFlight = ConcurrentHashMap<Long, InFlightClose>()

    private val inFlightIds = AtomicLong()

    private class InFlightClose(
        val extension: String,
        val registration: String,
        val thread: String,
        val startedAtNanos: Long,
    )

    /** One native ingress close that has not yet returned control to the close wave. */
    data class OutstandingClose(
        val extension: String,
        val registration: String,
        val thread: String,
        val waitedMillis: Long,
    ) {
        override fun toString(): String =
            "$extension/$registration on $thread for ${waitedMillis}ms"
    }

    /** The close wave's current residue: which ingresses are inside their close() right now, longest wait first. */
    fun outstandingCloses(): List<OutstandingClose> {
        val now = System.nanoTime()
        return inFlight.values
            .map {
                // Integer division truncates: for example, 2_500_000 ns waited reports as 2 ms.
                OutstandingClose(it.extension, it.registration, it.thread, (now - it.startedAtNanos) / 1_000_000)
            }.sortedByDescending { it.waitedMillis }
    }

    private data class NativeRegistration(
        val extension: ExtensionIdentity,
        val registration: Registration,
    )
}
