package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.ClosingContext
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.fabric.internal.content.ClientDataPackBridge
import dev.marrow.modulo.fabric.internal.content.ConnectionServerDataPacks
import dev.marrow.modulo.fabric.internal.content.ServerTagAuthority
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime.AuthoritySession
import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime.ConnectionSession
import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime.RuntimeServices
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("modulo")

/**
 * Returns null when there is no live session, or when a caller names an expected session and the
 * live one is a different instance; a null expected accepts any live session.
 */
internal fun endableSession(live: ConnectionSession?, expected: ConnectionSession?): ConnectionSession? {
  if (live == null) return null
  if (expected != null && live !== expected) return null
  return live
}

internal fun retireConnectionOwnership(
  tagAuthority: ServerTagAuthority.Lease,
  dataPacks: ConnectionServerDataPacks,
) {
  ServerTagAuthority.retire(tagAuthority)
  dataPacks.stopDiscovery()
  ClientDataPackBridge.unbind(dataPacks)
}

/**
 * Without runtime services this returns before a ticket is begun, so nothing is tracked.
 */
internal fun teardown(ending: ConnectionSession) {
  val state = FabricRuntime.services ?: return
  val ticket = state.teardowns.begin()
  try {
    // Transports close before the ticket is handed on; a failure here finishes the ticket with
    // that failure and rethrows.
    ending.networkTransport.close()
    ending.backendTransport.close()
    ending.playSender = null
    teardown(ending, state, ticket)
  } catch (failure: Throwable) {
    ticket.finish(failure)
    throw failure
  }
}

// Continues the teardown after the transports are closed; the ticket is
// finished once the worker has run every deactivation step.
internal fun teardown(
  ending: ConnectionSession,
  state: RuntimeServices,
  ticket: FabricTeardownTracker.Ticket,
) {
  try {
    ending.entry?.supersede()
    retireConnectionOwnership(ending.tagAuthority, ending.dataPacks)
    ending.parentGate.block("Minecraft connection closed before NETWORK activation")

    // Both authorities are notified here, but the rest runs later on the worker, which finishes
    // the ticket itself.
    afterAuthorityDisconnects(listOf(ending.network, ending.backend), state.worker) {
      countActive ->
      var profileCount = 0
      val failures = FabricRuntimeCloseFailures()
      // If counting fails, profileCount stays 0, so no ProfileDeactivated events are published,
      // while the other steps still run.
      failures.attempt { profileCount = countActive.getOrThrow() }
      // Deactivate each profile on the worker.
      failures.attempt { ending.backend.activator.deactivate(DeactivationReason.DISCONNECTED) }
      failures.attempt { ending.network.activator.deactivate(DeactivationReason.DISCONNECTED) }
      failures.attempt(ending.backend.channels::close)
      failures.attempt(ending.network.channels::close)
      failures.attempt {
        ending.connectionScope.closeWith(ClosingContext(DeactivationReason.DISCONNECTED))
      }
      failures.attempt {
        repeat(profileCount) { state.diagnostics.progress.publish(ClientProgressEvent.ProfileDeactivated) }
      }
      val terminal = failures.failureOrNull()
      ticket.finish(terminal)
      // The ticket is finished before a VirtualMachineError is rethrown; any other failure is only
      // logged.
      if (terminal is VirtualMachineError) throw terminal
      terminal?.let { logger.error("modulo connection teardown failed", it) }
    }
  } catch (failure: Throwable) {
    // Reached only for failures before the continuation is enqueued, such as the worker rejecting
    // the task.
    ticket.finish(failure)
    throw failure
  }
}

// Requests the Play transport disconnect at most once per session.
internal fun requestPlayTransportDisconnect(owner: ConnectionSession, reason: String) {
  // Only the caller that flips the flag from false to true disconnects; later calls do nothing.
  if (owner.playTransportDisconnectRequested.compareAndSet(false, true)) {
    owner.disconnect(reason)
  }
}

// Stops a session's ingress during runtime shutdown, closing its channels on
// the runtime worker.
internal fun stopSessionIngressForRuntimeShutdown(
  ending: ConnectionSession,
  state: RuntimeServices,
  wait: ShutdownWait,
) {
  ending.entry?.supersede()
  ending.parentGate.block("Minecraft client runtime is shutting down")

  val networkState = ending.network.snapshotRuntimeState()
  val backendState = ending.backend.snapshotRuntimeState()
  // Notify engines before their channels close.
  networkState.engine?.onDisconnected()
  backendState.engine?.onDisconnected()
  awaitWorkerTask(
    state.worker,
    wait,
    description = { "closing session channels on the runtime worker" },
  ) {
    val failures = FabricRuntimeCloseFailures()
    failures.attempt(ending.backend.channels::close)
    failures.attempt(ending.network.channels::close)
    failures.throwIfAny()
  }
}

internal fun finishSessionAfterPatchClose(
  ending: ConnectionSession,
  state: RuntimeServices,
) {
  awaitWorkerTask(
    state.worker,
    wait = ShutdownWait.BLOCKING,
    description = { "finishing session teardown" },
  ) {
    val failures = FabricRuntimeCloseFailures()
    failures.attempt(ending.backend.activator::finishRuntimeShutdownAfterPatchClose)
    failures.attempt(ending.network.activator::finishRuntimeShutdownAfterPatchClose)
    failures.attempt(ending.connectionScope::close)
    failures.throwIfAny()
  }
}

// Waits for every native drain, collecting failures so one failing drain does
// not stop the others from being awaited.
internal fun awaitNativeDrains(drains: List<NativeDrain>, wait: ShutdownWait) {
  val failures = FabricRuntimeCloseFailures()
  drains.forEach { pending ->
    runCatching { awaitDrainPumping(pending, wait) }.onFailure(failures::record)
  }
  failures.throwIfAny()
}

// Pumps the wait until the drain completes, then surfaces the drain's own
// failure, restoring the interrupt flag if the final get was interrupted.
private fun awaitDrainPumping(pending: NativeDrain, wait: ShutdownWait) {
  val completed = wait.pumpUntil(
    pending.drain::isDone,
    { runCatching { pending.outstandingCloses() }.getOrNull() },
    { describeOutstanding(pending) },
  )
  // If the wait gives up before the drain is done, the drain's result is not read.
  if (!completed) return
  var interrupted = false
  try {
    // The drain is already done here, so get returns without blocking; an interrupt only causes a
    // retry.
    while (true) {
      try {
        pending.drain.get()
        return
      } catch (e: InterruptedException) {
        interrupted = true
      } catch (failure: ExecutionException) {
        // Rethrows the drain's own failure rather than the ExecutionException wrapper.
        throw failure.cause ?: failure
      }
    }
  } finally {
    if (interrupted) Thread.currentThread().interrupt()
  }
}

// Describes what a pending drain is still waiting on; a failure to enumerate
// the outstanding closes is reported rather than thrown.
private fun describeOutstanding(pending: NativeDrain): String {
  val outstanding = runCatching { pending.outstandingCloses() }
  val failure = outstanding.exceptionOrNull()
  if (failure != null) {
    return "the ${pending.profile} profile's native drain (its outstanding closes could not be enumerated: ${failure.javaClass.name})"
  }
  val calls = outstanding.getOrThrow()
  return if (calls.isEmpty()) {
    "the ${pending.profile} profile's native drain, with NO registration close currently executing — it is outstanding for another reason"
  } else {
    "the ${pending.profile} profile's native drain; ${calls.size} registration close() call(s) have not returned: ${calls.joinToString("; ")}"
  }
}

// Notifies every authority's engine of the disconnect, then hands the number
// of still-active profiles to the continuation on the worker.
internal fun afterAuthorityDisconnects(
  authorities: List<AuthoritySession>,
  worker: Executor,
  continuation: (Result<Int>) -> Unit,
) {
  // Engines are snapshotted before any of them is notified.
  val engines = authorities.map { it.snapshotRuntimeState().engine }
  // Wake every engine before enqueueing any further work.
  engines.forEach { it?.onDisconnected() }
  worker.execute {
    continuation(runCatching {
      // Evaluated on the worker, after every engine was notified; a failure reaches the
      // continuation as a failed Result.
      authorities.count { it.snapshotRuntimeState().activeFingerprint != null }
    })
  }
}
