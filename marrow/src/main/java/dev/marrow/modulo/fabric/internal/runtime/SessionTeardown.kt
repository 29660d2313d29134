/*
 * Ends a connection session in stages. Transports and configuration are closed first, then tag and
 * data-pack ownership is retired and authority engines are told of the disconnect. The remaining
 * cleanup runs as one task on the runtime worker. Each cleanup step is attempted separately, so
 * one failure does not skip the rest, and the combined failure is passed to the teardown ticket.
 * Runtime shutdown uses two worker tasks awaited through ShutdownWait instead, and
 * awaitNativeDrains waits out each profile's native drain.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.ClosingContext
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.fabric.internal.content.ClientDataPackBridge
import dev.marrow.modulo.fabric.internal.content.ConnectionServerDataPacks
import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import org.slf4j.LoggerFactory
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor


/**
 * Returns [live] when it may still be ended on behalf of [expected]: either nothing specific is
 * expected, or [expected] is still the live session. Otherwise null.
 */
internal fun endableSession(
    live: FabricRuntime.ConnectionSession?,
    expected: FabricRuntime.ConnectionSession?,
): FabricRuntime.ConnectionSession? =
    when {
        live == null -> null
        // With nothing expected, any live session may be ended. A stale expected session that has
        // been replaced falls to the else branch and yields null, so the newer session is left
        // alone.
        expected == null -> live
        live === expected -> live
        else -> null
    }

internal fun retireConnectionOwnership(
    tagAuthority: ServerTagAuthority.Lease,
    dataPacks: ConnectionServerDataPacks,
) {
    ServerTagAuthority.retire(tagAuthority)
    dataPacks.stopDiscovery()
    ClientDataPackBridge.unbind(dataPacks)
}

internal fun teardown(ending: FabricRuntime.ConnectionSession) {
    // Without runtime services there is nothing to tear down, and no ticket is opened.
    val state = FabricRuntime.services ?: return
    // Any failure before the worker task is scheduled finishes the ticket here. On success the
    // worker continuation finishes it instead.
    val ticket = state.teardowns.begin()
    runCatching {
        ending.networkTransport.close()
        ending.backendTransport.close()
        ending.playSender = null
        teardown(ending, state, ticket)
    }.onFailure(ticket::finish).getOrThrow()
}

internal fun teardown(
    ending: FabricRuntime.ConnectionSession,
    state: FabricRuntime.RuntimeServices,
    ticket: FabricTeardownTracker.Ticket,
) = runCatching {
    ending.configuration.disconnect()
    retireConnectionOwnership(ending.tagAuthority, ending.dataPacks)
    // This continuation runs later on state.worker, so anything thrown from it never reaches the
    // surrounding runCatching.
    afterAuthorityDisconnects(listOf(ending.network, ending.backend), state.worker) { activeProfileCount ->
        val failures = FabricRuntimeCloseFailures()
        // Stays 0 if the count failed, so no ProfileDeactivated events are published. For example,
        // one active fingerprint gives 1 and publishes one event.
        var profileCount = 0
        failures.attempt {
            profileCount = activeProfileCount.getOrThrow()
        }
        failures.attempt {
            ending.activator.unloadAll(DeactivationReason.DISCONNECTED)
        }
        failures.attempt {
            ending.activator.releaseUncertainAfterSessionEnd()
        }
        failures.attempt(ending.backend.channels::close)
        failures.attempt(ending.network.channels::close)
        failures.attempt(ending.channelCore::close)
        failures.attempt {
            ending.connectionScope.closeWith(ClosingContext(DeactivationReason.DISCONNECTED))
        }
        failures.attempt {
            repeat(profileCount) { state.diagnostics.progress.publish(ClientProgressEvent.ProfileDeactivated) }
        }
        // Null when every attempt succeeded, which finishes the ticket cleanly.
        val terminal = failures.failureOrNull()
        ticket.finish(terminal)
        // A VirtualMachineError is rethrown after the ticket is finished. Any other failure is
        // only logged.
        if (terminal is VirtualMachineError) throw terminal
        terminal?.let { violation ->
            logger.error("modulo connection teardown failed", violation)
        }
    }
}.onFailure(ticket::finish).getOrThrow()

/** Invokes the session's disconnect callback at most once. */
internal fun requestPlayTransportDisconnect(owner: FabricRuntime.ConnectionSession, reason: String) {
    // compareAndSet lets exactly one caller through, even when several threads race.
    if (owner.playTransportDisconnectRequested.compareAndSet(false, true)) owner.disconnect(reason)
}

internal fun stopSessionIngressForRuntimeShutdown(
    ending: FabricRuntime.ConnectionSession,
    state: FabricRuntime.RuntimeServices,
    wait: ShutdownWait,
) {
    ending.configuration.disconnect()
    val networkState = ending.network.snapshotRuntimeState()
    val backendState = ending.backend.snapshotRuntimeState()
    // Engines hear of the disconnect on the calling thread before the channels are closed on the
    // worker.
    networkState.engine?.onDisconnected()
    backendState.engine?.onDisconnected()
    awaitWorkerTask(state.worker, wait, { "closing session channels on the runtime worker" }) {
        val failures = FabricRuntimeCloseFailures()
        failures.attempt(ending.backend.channels::close)
        failures.attempt(ending.network.channels::close)
        failures.attempt(ending.channelCore::close)
        failures.throwIfAny()
    }
}

internal fun finishSessionAfterPatchClose(
    ending: FabricRuntime.ConnectionSession,
    state: FabricRuntime.RuntimeServices,
    wait: ShutdownWait,
) {
    awaitWorkerTask(state.worker, wait, { "finishing session teardown" }) {
        val failures = FabricRuntimeCloseFailures()
        failures.attempt { ending.activator.finishRuntimeShutdownAfterPatchClose() }
        failures.attempt { ending.connectionScope.close() }
        failures.throwIfAny()
    }
}

/**
 * Waits for every drain in turn, collecting each failure, and rethrows them together once all
 * drains have been awaited.
 */
internal fun awaitNativeDrains(
    drains: List<NativeDrain>,
    wait: ShutdownWait,
) {
    // Every drain is awaited even after an earlier one fails, so one stuck or failing profile does
    // not hide the others.
    val failures = FabricRuntimeCloseFailures()
    drains.forEach { drain ->
        runCatching { awaitDrainPumping(drain, wait) }.onFailure(failures::record)
    }
    failures.throwIfAny()
}

/**
 * Pumps [wait] until the drain completes, sampling the outstanding registration closes on the way
 * and describing them if it does not. Once completed, the drain's own failure is rethrown; an
 * interrupt during the final wait is restored afterwards.
 */
private fun awaitDrainPumping(pending: NativeDrain, wait: ShutdownWait) {
    // If pumpUntil reports false, the method returns without reading the drain's result. A failing
    // enumeration is sampled as null so pumping continues.
    if (!wait.pumpUntil(
            { pending.drain.isDone },
            { runCatching { pending.outstandingCloses() }.getOrNull() },
            { describeOutstanding(pending) },
        )
    ) return
    var interrupted = false
    try {
        // Once isDone holds, get() returns promptly. The loop only repeats when an interrupt cuts
        // the call short.
        while (true) {
            try {
                pending.drain.get()
                break
            } catch (_: InterruptedException) {
                interrupted = true
            } catch (failure: ExecutionException) {
                // The drain's own failure is rethrown without its ExecutionException wrapper.
                throw failure.cause ?: failure
            }
        }
    } finally {
        // The interrupt is swallowed inside the loop so the result can still be read, and it is
        // restored here for callers.
        if (interrupted) Thread.currentThread().interrupt()
    }
}

private fun describeOutstanding(pending: NativeDrain): String {
    // If enumeration throws, only the exception class is reported.
    val closing = runCatching { pending.outstandingCloses() }.getOrElse { failure ->
        return "the ${pending.profile} profile's native drain (its outstanding closes could not be enumerated: ${failure.javaClass.name})"
    }
    // An empty list means no registration close is blocking the drain.
    return if (closing.isEmpty()) {
        "the ${pending.profile} profile's native drain, with NO registration close currently executing — it is outstanding for another reason"
    } else {
        "the ${pending.profile} profile's native drain; ${closing.size} registration close() call(s) have not returned: ${closing.joinToString("; ")}"
    }
}

/**
 * Disconnects every authority's engine, then on [worker] hands [continuation] the number of
 * authorities that still have an active fingerprint.
 */
internal fun afterAuthorityDisconnects(
    authorities: List<FabricRuntime.AuthoritySession>,
    worker: Executor,
    continuation: (Result<Int>) -> Unit,
) {
    // All engines are notified before the count is taken on the worker.
    authorities.map { it.snapshotRuntimeState().engine }.forEach { engine -> engine?.onDisconnected() }
    worker.execute {
        // A failing snapshot reaches the continuation as a failed Result rather than escaping the
        // worker. With network active and backend not, the count is 1.
        continuation(runCatching { authorities.count { it.snapshotRuntimeState().activeFingerprint != null } })
    }
}
