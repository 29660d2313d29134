/*
 * Builds the client runtime services and later tears them down in a fixed order.
 * openRuntimeServices creates each resource and at once registers its close on the startup
 * ownership, so a start that fails partway can undo exactly what exists. closeRuntime unpublishes
 * the services and session under the FabricRuntime lock, then closes in three phases: session and
 * activation work, the patch runtime, then scope, executors, stores and diagnostics. Every step
 * runs through a failure collector, so a failing close does not skip later ones. The wait helpers
 * pump a ShutdownWait or block through interruptions, restoring the interrupt flag afterwards.
 */
package dev.marrow.modulo.fabric.internal.runtime

import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.platform.ClientSyncOverlay
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.weave.PatchOperation
import dev.marrow.weave.engine.PatchRuntime
import net.minecraft.client.Minecraft
import org.slf4j.LoggerFactory
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Shared by every function here, including the warning callbacks handed to the stores and the
 * process scope.
 */
private val logger = LoggerFactory.getLogger("modulo")

/**
 * Opens the client runtime services, handing the close of each resource to [ownership] as it is created.
 */
internal fun openRuntimeServices(
    runtimeRoot: Path,
    ownership: FabricStartupOwnership,
    platform: FabricClientPlatform,
    minecraft: Minecraft,
    acquisition: InstrumentationAcquisition,
): FabricRuntime.RuntimeServices {
    // One daemon thread runs the deadlines. removeOnCancelPolicy removes cancelled tasks from the
    // queue, so cancelled timeouts do not pile up.
    val deadlines = ScheduledThreadPoolExecutor(1, Thread.ofPlatform().daemon(true).name("modulo-client-deadline-", 0).factory()).also { it.removeOnCancelPolicy = true }
    // This is registered before the next resource is built, so any later throw in this function
    // still leaves the scheduler closable. shutdownNow discards pending deadlines rather than
    // running them.
    ownership.deadlines = {
        deadlines.shutdownNow()
        awaitExecutorTermination(deadlines)
    }
    val diagnostics = ClientRuntimeDiagnostics(runtimeRoot, logger)
    ownership.diagnostics = diagnostics::close
    val syncOverlay = ClientSyncOverlay(minecraft, diagnostics.progress)
    ownership.syncOverlay = syncOverlay::close
    // This is null when no Instrumentation was acquired, and also when construction fails below.
    val runtime = acquisition.instrumentation?.let { instrumentation ->
        run {
            try {
                PatchRuntime(
                    instrumentation,
                    setOf(
                        PatchOperation.AuthorityScope.NETWORK,
                        PatchOperation.AuthorityScope.BACKEND
                    ),
                    Minecraft::class.java.classLoader
                )
            } catch (fault: VirtualMachineError) {
                // JVM errors propagate. Any other failure only disables patching, so the runtime
                // is still built.
                throw fault
            } catch (failure: Throwable) {
                logger.warn("modulo Patch Runtime unavailable; non-patching profiles remain usable", failure)
                null
            }
        }?.also { logger.info("modulo Patch Runtime ready through {} Instrumentation", acquisition.mode) }
    }
    // ownership.patches stays unset when there is no patch runtime.
    runtime?.let { ownership.patches = it::close }
    val productionCache = ContentAddressedCache(runtimeRoot.resolve("cache/production"))
    ownership.productionCache = productionCache::close
    val clientData = ClientExtensionStores(runtimeRoot.resolve("data")) { message, failure -> logger.warn(message, failure) }
    ownership.clientData = clientData::close
    // The worker is single-threaded, so tasks run in submission order. awaitWorkerBarrier relies
    // on this. Its close uses shutdown(), so queued tasks still run before termination.
    val worker = Executors.newSingleThreadExecutor(Thread.ofPlatform().daemon(true).name("modulo-client-worker-", 0).factory())
    ownership.worker = {
        worker.shutdown()
        awaitExecutorTermination(worker)
    }
    val processScope = RuntimeScope.process(ScopeId("fabric-client")) { scopeId, identity, failure -> logger.warn("Scope {} failed to close {}", scopeId, identity, failure) }
    ownership.processScope = processScope::close
    // The overlay is set after construction. closeRuntime takes it back out and nulls it.
    return FabricRuntime.RuntimeServices(
        productionCache,
        clientData,
        platform,
        diagnostics,
        worker,
        deadlines,
        FabricTeardownTracker(),
        processScope,
        runtime,
    ).also { it.syncOverlay = syncOverlay }
}

/**
 * Tears down the published runtime: session resources and native activations before the patch runtime,
 * the remaining services after it.
 */
internal fun closeRuntime() {
    // The lock is held only to detach services and session. A second call finds services null and
    // returns, so teardown runs at most once per published runtime. All closing happens outside
    // the lock.
    val (state, ending) = synchronized(FabricRuntime) {
        val currentState = FabricRuntime.services ?: return
        FabricRuntime.services = null
        val currentSession = FabricRuntime.session
        FabricRuntime.session = null
        currentState to currentSession
    }
    // Fields are read and cleared before closing, so nothing else can reach these objects once
    // their close has started.
    val networking = state.networking
    state.networking = null
    val syncOverlay = state.syncOverlay
    state.syncOverlay = null
    // Filled while native activations shut down, drained once the worker queue is empty.
    val nativeDrains = ArrayList<NativeDrain>(2)
    // One ShutdownWait is shared by every wait below.
    val shutdownWait = state.platform.shutdownWait()
    // Order matters. Transports close before the play sender and finish state are cleared.
    // Activations are quiesced before ingress stops. The worker barrier comes before the native
    // drains. With no session, only the teardown admission, the worker barrier and an empty drain
    // list remain.
    val beforePatches = buildList<() -> Unit> {
        networking?.let { add(it::close) }
        syncOverlay?.let { add(it::close) }
        if (ending != null) {
            add(ending.networkTransport::close)
            add(ending.backendTransport::close)
            add {
                ending.playSender = null
                ending.finishBarrier.clear()
                ending.pendingFinish = null
            }
            add {
                // Both activation shutdowns are attempted even if the first throws, and connection
                // ownership is retired afterwards either way. Each one records its drain for the
                // final step.
                quiesceRuntimeActivationsBeforeRetiringOwnership(
                    listOf<() -> Unit>(
                        {
                            nativeDrains.add(
                                NativeDrain(
                                    "BACKEND",
                                    ending.backend.activator.beginRuntimeShutdown(),
                                    ending.backend.activator::outstandingNativeCloses,
                                )
                            )
                        },
                        {
                            nativeDrains.add(
                                NativeDrain(
                                    "NETWORK",
                                    ending.network.activator.beginRuntimeShutdown(),
                                    ending.network.activator::outstandingNativeCloses,
                                )
                            )
                        },
                    )
                ) { retireConnectionOwnership(ending.tagAuthority, ending.dataPacks) }
            }
            add { stopSessionIngressForRuntimeShutdown(ending, state, shutdownWait) }
        }
        add { state.teardowns.closeAdmissionAndAwait(shutdownWait) }
        add { awaitWorkerBarrier(state.worker, shutdownWait) }
        // By this point the quiesce step has filled nativeDrains, because it ran earlier in this
        // same list.
        add { awaitNativeDrains(nativeDrains, shutdownWait) }
    }
    // This is null without a patch runtime, and closeFabricRuntimeResources then skips it.
    val closePatches: (() -> Unit)? = state.patches?.let { it::close }
    val afterPatches = buildList<() -> Unit> {
        if (ending != null) {
            // The session is finished only after the patch runtime has closed.
            add { finishSessionAfterPatchClose(ending, state) }
        }
        add(state.processScope::close)
        add {
            // Pending deadlines are dropped, while the worker below is allowed to finish its
            // queue.
            state.deadlines.shutdownNow()
            awaitExecutorTermination(state.deadlines)
        }
        add {
            state.worker.shutdown()
            awaitExecutorTermination(state.worker)
        }
        add(state.productionCache::close)
        add(state.clientData::close)
        add(state.diagnostics::close)
        // This runs last. Because each step is attempted separately, the flag is reset even when
        // earlier closes failed.
        add { FabricRuntime.initialized = false }
    }
    closeFabricRuntimeResources(beforePatches, closePatches, afterPatches)
}

/** Runs every quiesce step and then the ownership retirement, throwing the collected failures at the end. */
internal fun quiesceRuntimeActivationsBeforeRetiringOwnership(
    quiesceActivations: List<() -> Unit>,
    retireOwnership: () -> Unit,
) {
    val failures = FabricRuntimeCloseFailures()
    quiesceActivations.forEach(failures::attempt)
    // Retirement is attempted even when a quiesce step failed.
    failures.attempt(retireOwnership)
    failures.throwIfAny()
}

/** Waits until every task queued on [worker] before this call has run. */
internal fun awaitWorkerBarrier(worker: ExecutorService, wait: ShutdownWait) {
    // On a single-threaded FIFO executor this empty task completes only after everything queued
    // before it.
    val future = worker.submit(Runnable {})
    awaitWorkerFuture(future, wait) { "draining the runtime worker queue" }
}

/**
 * Runs task on the worker and waits the same way. A failure thrown by task is rethrown unwrapped
 * by awaitFuture.
 */
internal fun awaitWorkerTask(
    worker: ExecutorService,
    wait: ShutdownWait,
    subject: () -> String,
    task: () -> Unit,
) {
    val future = worker.submit(Runnable { task() })
    awaitWorkerFuture(future, wait, subject)
}

private fun awaitWorkerFuture(future: Future<*>, wait: ShutdownWait, subject: () -> String) {
    // When pumpUntil returns false, the future is never read, so a task failure is not rethrown in
    // that case.
    if (!wait.pumpUntil({ future.isDone }, { null }, subject)) {
        return
    }
    awaitFuture(future)
}

/** Waits for [future] without giving up on interruption; the interrupt flag is restored afterwards. */
internal fun <T> awaitFuture(future: Future<T>): T {
    // Interruptions are remembered and the get is retried. The flag is set again only once a
    // result or failure is in hand.
    var interrupted = false
    while (true) {
        try {
            val result = future.get()
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
            return result
        } catch (interruption: InterruptedException) {
            interrupted = true
        } catch (failure: ExecutionException) {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
            // The task's own exception is thrown instead of the ExecutionException wrapper, which
            // is used only when there is no cause.
            throw failure.cause ?: failure
        }
    }
}

/** Waits for [executor] to terminate without giving up on interruption; the interrupt flag is restored afterwards. */
internal fun awaitExecutorTermination(executor: ExecutorService) {
    var interrupted = false
    while (true) {
        try {
            // This polls in 5-second slices with no overall limit, so it returns only once the
            // executor has terminated.
            while (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
            }
        } catch (interruption: InterruptedException) {
            interrupted = true
            // The wait is re-entered after an interrupt.
            continue
        }
        if (interrupted) {
            Thread.currentThread().interrupt()
        }
        return
    }
}

// Attempts every close in order and throws the collected failures once all have run.
internal fun closeFabricRuntimeResources(
    beforePatches: List<() -> Unit>,
    closePatches: (() -> Unit)?,
    afterPatches: List<() -> Unit>,
) {
    val failures = FabricRuntimeCloseFailures()
    beforePatches.forEach(failures::attempt)
    // The patch runtime closes between the two lists, never before the earlier ones have been
    // attempted.
    closePatches?.let(failures::attempt)
    afterPatches.forEach(failures::attempt)
    failures.throwIfAny()
}

/**
 * Runs the same three phases as closeFabricRuntimeResources, but the collector is seeded with the
 * startup failure and finishes by rethrowing it, so this never returns normally.
 */
internal fun rollbackFabricRuntimeResources(
    startupFailure: Throwable,
    beforePatches: List<() -> Unit>,
    closePatches: (() -> Unit)?,
    afterPatches: List<() -> Unit>,
): Nothing {
    val failures = FabricRuntimeCloseFailures(startupFailure)
    beforePatches.forEach(failures::attempt)
    closePatches?.let(failures::attempt)
    afterPatches.forEach(failures::attempt)
    failures.rethrowStartupFailure()
}
