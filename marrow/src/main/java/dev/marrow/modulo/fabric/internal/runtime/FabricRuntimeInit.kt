package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.platform.ClientSyncOverlay
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.weave.engine.sites.SiteRuntime

import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import net.minecraft.client.Minecraft

import org.slf4j.LoggerFactory

// accepts: The runtime root, startup ownership, resolved platform and
// Instrumentation acquisition state.
// returns: FabricRuntime.RuntimeServices with every opened resource registered on the ownership.
// throws: VirtualMachineError from the patch runtime; other patch runtime failures are
// logged and leave the services without patches.
internal fun openRuntimeServices(
    runtimeRoot: Path,
    ownership: FabricStartupOwnership,
    platform: FabricClientPlatform,
    minecraft: Minecraft,
    acquisition: InstrumentationAcquisition,
): FabricRuntime.RuntimeServices {
    // Cancelled deadline tasks leave the queue at once instead of staying until their delay
    // expires.
    val deadlines = ScheduledThreadPoolExecutor(
        1,
        Thread.ofPlatform().daemon(true).name("modulo-client-deadline-", 0).factory(),
    ).also { it.removeOnCancelPolicy = true }
    // Each resource is registered on the ownership right after it opens, so a later startup
    // failure rolls back exactly what exists.
    ownership.deadlines = {
        deadlines.shutdownNow()
        awaitExecutorTermination(deadlines)
    }
    val diagnostics = ClientRuntimeDiagnostics(runtimeRoot, logger)
    ownership.diagnostics = diagnostics::close
    val syncOverlay = ClientSyncOverlay(minecraft, diagnostics.progress)
    ownership.syncOverlay = syncOverlay::close
    val patches = acquisition.instrumentation?.let { installation ->
        try {
            SiteRuntime(installation, Minecraft::class.java.classLoader)
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (failure: Throwable) {
            logger.warn("modulo Patch Runtime unavailable; non-patching profiles remain usable", failure)
            null
        }?.also { runtime ->
            logger.info("modulo Patch Runtime ready through {} Instrumentation", acquisition.mode)
        }
    }
    // Patch close is registered only when the patch runtime was created.
    patches?.let { ownership.patches = it::close }
    val productionCache = ContentAddressedCache(runtimeRoot.resolve("cache/production"))
    ownership.productionCache = productionCache::close
    val clientData = ClientExtensionStores(runtimeRoot.resolve("data")) { message, failure ->
        logger.warn(message, failure)
    }
    ownership.clientData = clientData::close
    val worker = Executors.newSingleThreadExecutor(
        Thread.ofPlatform().daemon(true).name("modulo-client-worker-", 0).factory(),
    )
    ownership.worker = {
        worker.shutdown()
        awaitExecutorTermination(worker)
    }
    val processScope = RuntimeScope.process(ScopeId("fabric-client")) { scopeId, identity, failure ->
        logger.warn("Scope {} failed to close {}", scopeId, identity, failure)
    }
    ownership.processScope = processScope::close
    val state = FabricRuntime.RuntimeServices(
        productionCache = productionCache,
        clientData = clientData,
        platform = platform,
        diagnostics = diagnostics,
        worker = worker,
        deadlines = deadlines,
        teardowns = FabricTeardownTracker(),
        processScope = processScope,
        patches = patches,
    )
    // The sync overlay is set as a property after construction, not passed as a constructor
    // argument.
    state.syncOverlay = syncOverlay
    return state
}

// accepts: Runtime-owned state selected by FabricRuntime's serialized lifecycle fields.
// returns: Nothing after every close step has been attempted.
// throws: The collected close failures.
// Order: session transports and activations → teardown admission → worker barrier →
// native drains → patch close → session finish → executors → scope, caches and diagnostics.
fun closeRuntime() {
    // Services and session are taken and nulled under the FabricRuntime lock. A second or
    // concurrent caller finds no services and returns, so each services instance is closed once.
    val (state, ending) = synchronized(FabricRuntime) {
        val current = FabricRuntime.services ?: return
        FabricRuntime.services = null
        val currentSession = FabricRuntime.session
        FabricRuntime.session = null
        current to currentSession
    }
    val networking = state.networking.also { state.networking = null }
    val syncOverlay = state.syncOverlay.also { state.syncOverlay = null }
    // This is filled by the activation quiesce step and drained later by awaitNativeDrains. If
    // that step never runs or fails first, nothing here is awaited.
    val nativeDrains = ArrayList<NativeDrain>(1)
    val shutdownWait = state.platform.shutdownWait()
    // This is written by the executor step in afterPatches and read by the later steps, so their
    // order in that list matters.
    var executorsTerminated = false
    closeFabricRuntimeResources(
        beforePatches = buildList {
            networking?.let { add(it::close) }
            syncOverlay?.let { add(it::close) }
            ending?.let { session ->
                add(session.networkTransport::close)
                add(session.backendTransport::close)
                // The play sender is cleared after both transports close, so no send goes through
                // a closed transport.
                add { session.playSender = null }
                add {
                    quiesceRuntimeActivationsBeforeRetiringOwnership(
                        quiesceActivations = listOf {
                            val beginClose = session.activator.beginRuntimeShutdown()
                            nativeDrains.add(
                                NativeDrain(
                                    profile = "active set",
                                    drain = beginClose,
                                    outstandingCloses = session.activator::outstandingNativeCloses,
                                ),
                            )
                        },
                        retireOwnership = {
                            retireConnectionOwnership(session.tagAuthority, session.dataPacks)
                        },
                    )
                }
                add {
                    stopSessionIngressForRuntimeShutdown(session, state, shutdownWait)
                }
                add(session.activator::closeRuntimeShutdownScope)
            }
            add {
                state.teardowns.closeAdmissionAndAwait(shutdownWait)
            }
            add {
                awaitWorkerBarrier(state.worker, shutdownWait)
            }
            add {
                awaitNativeDrains(nativeDrains, shutdownWait)
            }
        },
        closePatches = state.patches?.let { patches -> patches::close },
        afterPatches = buildList {
            ending?.let { session ->
                add {
                    finishSessionAfterPatchClose(session, state, shutdownWait)
                }
            }
            add {
                // The deadlines executor stops first with shutdownNow, so queued timers cannot
                // fire into the worker while it drains.
                state.deadlines.shutdownNow()
                state.worker.shutdown()
                val workerTerminated =
                    awaitExecutorTermination(state.worker, shutdownWait, "the runtime worker")
                val deadlinesTerminated =
                    awaitExecutorTermination(state.deadlines, shutdownWait, "the runtime deadlines")
                executorsTerminated = workerTerminated && deadlinesTerminated
                if (!executorsTerminated) {
                    logger.error(
                        "modulo shutdown retained its process scope, caches and diagnostics " +
                            "because executor termination was not proven",
                    )
                }
            }
            // The process scope, caches and diagnostics stay open unless both executors
            // terminated, because a running worker or deadline task could still use them.
            add { if (executorsTerminated) state.processScope.close() }
            add { if (executorsTerminated) state.productionCache.close() }
            add { if (executorsTerminated) state.clientData.close() }
            add { if (executorsTerminated) state.diagnostics.close() }
            // This runs even when earlier steps failed or resources were retained, because every
            // step is attempted.
            add { FabricRuntime.initialized = false }
        },
    )
}

// accepts: The quiesce steps for the ending connection's activations and the ownership retirement.
// returns: Nothing after every step has been attempted.
// throws: The collected failures of those steps.
internal fun quiesceRuntimeActivationsBeforeRetiringOwnership(
    quiesceActivations: List<() -> Unit>,
    retireOwnership: () -> Unit,
) {
    val failures = FabricRuntimeCloseFailures()
    quiesceActivations.forEach(failures::attempt)
    // Retirement runs even when a quiesce step failed.
    failures.attempt(retireOwnership)
    failures.throwIfAny()
}

// accepts: The single runtime worker and the shutdown wait.
// returns: Nothing after a no-op has passed through the worker, or when the wait gives up.
// throws: The barrier task's failure.
internal fun awaitWorkerBarrier(worker: ExecutorService, wait: ShutdownWait) {
    // The worker has a single thread and runs tasks in order, so this no-op completes only after
    // every task queued before it.
    val future = worker.submit {}
    awaitWorkerFuture(future, wait) { "draining the runtime worker queue" }
}

// accepts: The single runtime worker, the shutdown wait and context for logs.
// returns: Nothing after task returns, or when the wait gives up.
// throws: The task's failure after its future completes.
internal fun awaitWorkerTask(
    worker: ExecutorService,
    wait: ShutdownWait,
    subject: () -> String,
    task: () -> Unit,
) {
    val future = worker.submit { task() }
    awaitWorkerFuture(future, wait, subject)
}

private fun awaitWorkerFuture(future: Future<*>, wait: ShutdownWait, subject: () -> String) {
    // When the wait gives up, get is skipped so shutdown never blocks on a stuck task.
    if (!wait.pumpUntil({ future.isDone }, { null }, subject)) return
    awaitFuture(future)
}

// accepts: A future from the runtime executor.
// returns: The future's result.
// throws: The task's failure, with the current interrupt status restored.
internal fun <T> awaitFuture(future: Future<T>): T {
    // Interrupts are absorbed so the result is still awaited, and the interrupt flag is set again
    // before returning or throwing.
    var wasInterrupted = false
    while (true) {
        try {
            val result = future.get()
            if (wasInterrupted) Thread.currentThread().interrupt()
            return result
        } catch (_: InterruptedException) {
            wasInterrupted = true
        } catch (failure: ExecutionException) {
            if (wasInterrupted) Thread.currentThread().interrupt()
            // The task's own failure is thrown rather than the ExecutionException wrapper.
            throw failure.cause ?: failure
        }
    }
}

// accepts: An executor that has already been asked to shut down.
// returns: Nothing after its termination, waiting through interrupts and restoring
// the interrupt status afterwards.
internal fun awaitExecutorTermination(executor: ExecutorService) {
    var wasInterrupted = false
    while (true) {
        try {
            // There is no overall limit: this blocks in 5-second slices until the executor
            // terminates.
            while (!executor.awaitTermination(5, TimeUnit.SECONDS)) Unit
        } catch (_: InterruptedException) {
            wasInterrupted = true
            continue
        }
        if (wasInterrupted) Thread.currentThread().interrupt()
        return
    }
}

// accepts: An executor already asked to shut down, the shutdown wait and context for logs.
// returns: True once the executor has terminated; false when the wait gives up.
internal fun awaitExecutorTermination(
    executor: ExecutorService,
    wait: ShutdownWait,
    subject: String,
): Boolean {
    val terminated = wait.pumpUntil(
        isDone = { executor.isTerminated },
        progress = { null },
        subject = { "$subject to terminate" },
    )
    if (!terminated) return false
    // pumpUntil has already seen isTerminated, so this returns at once. It also applies the
    // interrupt handling of the one-argument overload.
    awaitExecutorTermination(executor)
    return true
}

// accepts: Resources grouped by their shutdown dependency edge.
// returns: Nothing after every close step is attempted.
// throws: The collected cleanup failures.
// Every step is attempted even after an earlier one fails.
internal fun closeFabricRuntimeResources(
    beforePatches: List<() -> Unit>,
    closePatches: (() -> Unit)?,
    afterPatches: List<() -> Unit>,
) {
    val failures = FabricRuntimeCloseFailures()
    beforePatches.forEach(failures::attempt)
    closePatches?.let(failures::attempt)
    afterPatches.forEach(failures::attempt)
    failures.throwIfAny()
}

// accepts: Cleanup edges already ordered by their ownership dependencies.
// returns: Never.
// throws: The startup failure once every cleanup step has been attempted.
internal fun rollbackFabricRuntimeResources(
    startupFailure: Throwable,
    beforePatches: List<() -> Unit>,
    closePatches: (() -> Unit)?,
    afterPatches: List<() -> Unit>,
): Nothing {
    // The startup failure seeds the collector, so any cleanup failures attach to it and the
    // original failure is what is rethrown.
    val failures = FabricRuntimeCloseFailures(startupFailure)
    beforePatches.forEach(failures::attempt)
    closePatches?.let(failures::attempt)
    afterPatches.forEach(failures::attempt)
    failures.rethrowStartupFailure()
}

