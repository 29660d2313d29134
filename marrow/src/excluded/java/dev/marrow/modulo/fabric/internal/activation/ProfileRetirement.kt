/*
 * Retires a client profile's backing: native closing starts first, then patch deactivation and the
 * staged content restore. After that, the scope and backing are closed on the caller's thread if
 * the drains finish within a 250 ms grace. Otherwise the same closing runs on a virtual thread
 * once all drains exit. If patch deactivation yields no result, or the content restore throws, the
 * backing is kept, its scope is closed with a failure context, and Uncertain is returned. rollback
 * and deactivate differ only in the closing context, how the completion future is obtained and the
 * content-restored callback.
 */
package dev.marrow.modulo.fabric.internal.activation

import dev.marrow.modulo.common.ClosingContext
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.common.ModuloFailure
import dev.marrow.modulo.common.ModuloFailureCode
import dev.marrow.modulo.common.ModuloRetryability
import dev.marrow.modulo.fabric.internal.storage.ClientExtensionStores
import dev.marrow.weave.UniqueStateBinder
import dev.marrow.weave.engine.PatchRuntime
import org.slf4j.Logger
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ProfileRetirement(
    private val patches: PatchRuntime?,
    private val patchDeactivator: PatchDeactivator,
    private val clientData: ClientExtensionStores?,
    private val runtimeLogger: Logger,
) {
    fun rollback(
        backing: ProfileBacking,
        beginCleanup: () -> CompletableFuture<Void>,
        finishCleanup: (CompletableFuture<Void>, Throwable?) -> Unit,
    ): RetirementResult {
        // Uses a fixed ACTIVATION_ROLLBACK context and a no-op content-restored callback;
        // beginCleanup runs only once the restore has succeeded.
        return retire(backing, ClosingContext(DeactivationReason.ACTIVATION_ROLLBACK), beginCleanup, finishCleanup) {}
    }

    fun deactivate(
        backing: ProfileBacking,
        context: ClosingContext,
        completion: CompletableFuture<Void>,
        finishCleanup: (CompletableFuture<Void>, Throwable?) -> Unit,
        onContentRestored: () -> Unit,
    ): RetirementResult {
        // The completion future already exists, so beginCleanup just hands it back once content is
        // restored.
        return retire(backing, context, { completion }, finishCleanup, onContentRestored)
    }

    /**
     * Does no drain waiting or unique-state closing. Every close is tried even after earlier ones
     * throw, and the combined failure is thrown at the end.
     */
    fun closeAfterPatchClose(backing: ProfileBacking, context: ClosingContext) {
        val failures = ProfileShutdownFailures()
        failures.attempt { backing.profileScope.closeWith(context) }
        for (loader in backing.loaders.asReversed()) failures.attempt(loader::close)
        for (lease in backing.cacheLeases.asReversed()) failures.attempt(lease::close)
        failures.throwIfAny()
    }

    fun outstandingNativeCloses(backing: ProfileBacking) = backing.nativeLifecycle.outstandingCloses()

    private fun retire(
        backing: ProfileBacking,
        context: ClosingContext,
        beginCleanup: () -> CompletableFuture<Void>,
        finishCleanup: (CompletableFuture<Void>, Throwable?) -> Unit,
        onContentRestored: () -> Unit,
    ): RetirementResult {
        // Native closing is started before patch deactivation; its future is only awaited later,
        // under the shared grace deadline.
        val nativeDrain = backing.nativeLifecycle.closeBeforePatchDrain()
        val patchDrains = deactivatePatches(backing)
        // Without patch authority a null result just means there is nothing to drain. With
        // authority, null means deactivation threw or no patch runtime exists, so the outcome is
        // unknown.
        if (backing.patchAuthority != null && patchDrains == null) {
            retainUncertain(backing, "uncertain patch deactivation")
            return RetirementResult.Uncertain(backing)
        }
        try {
            // A null stagedContent skips the restore.
            backing.stagedContent?.restoreAndVerify()
        } catch (failure: Exception) {
            retainUncertain(backing, "unprovable content registry restore", failure)
            return RetirementResult.Uncertain(backing)
        }
        onContentRestored()
        val completion = beginCleanup()

        closeScopeThenBacking(backing, nativeDrain, patchDrains, completion, context, finishCleanup)
        // Retired only when the completion future is already done here. In every other case the
        // caller gets Deferred holding that future.
        return if (completion.isDone) RetirementResult.Retired else RetirementResult.Deferred(completion)
    }

    private fun retainUncertain(backing: ProfileBacking, detail: String, cause: Throwable? = null) {
        // A close failure is only logged so that Uncertain is still returned. Loaders and cache
        // leases are not closed on this path.
        runCatching { backing.profileScope.closeWith(uncertainClosingContext(detail)) }
            .onFailure { failure -> runtimeLogger.error("modulo failed to close a profile scope after $detail", failure) }
        runtimeLogger.error(
            "modulo retained slice loaders and cache leases after $detail; this profile activator will reject further activation",
            cause,
        )
    }

    private fun closeScopeThenBacking(
        backing: ProfileBacking,
        nativeDrain: CompletableFuture<Void>,
        patchDrains: PatchRuntime.DeactivationResult?,
        completion: CompletableFuture<Void>,
        context: ClosingContext,
        finishCleanup: (CompletableFuture<Void>, Throwable?) -> Unit,
    ) {
        // Fast path: the drains finished within the grace, so closing runs on the calling thread.
        if (awaitDrains(nativeDrain, patchDrains)) {
            try {
                UniqueStateBinder.closeAll(backing.uniqueStates)
                clientData?.flushAllContained()
                closeProfileScopeAndBacking(backing, context)
                finishCleanup(completion, null)
            } catch (failure: Throwable) {
                finishCleanup(completion, failure)
                // finishCleanup sees the failure first; the rethrow then reaches retire's caller.
                throw failure
            }
            return
        }

        runtimeLogger.warn(
            "modulo patch or render callback exceeded the {} ms teardown grace; slice loader and cache cleanup are deferred until all admitted work exits",
            TEARDOWN_DRAIN_GRACE_MILLIS,
        )
        // The closing order matches the fast path. finishCleanup sits in finally, so it runs on
        // success and failure alike. The rethrown failure ends the virtual thread.
        Thread.startVirtualThread {
            var terminal: Throwable? = null
            try {
                awaitDeferredDrains(nativeDrain, patchDrains)
                UniqueStateBinder.closeAll(backing.uniqueStates)
                clientData?.flushAllContained()
                closeProfileScopeAndBacking(backing, context)
            } catch (failure: Throwable) {
                terminal = failure
                throw failure
            } finally {
                finishCleanup(completion, terminal)
            }
        }
    }

    private fun closeProfileScopeAndBacking(backing: ProfileBacking, context: ClosingContext) {
        val failures = ProfileShutdownFailures()
        failures.attempt { backing.profileScope.closeWith(context) }
        for (loader in backing.loaders.asReversed()) failures.attempt(loader::close)
        for (lease in backing.cacheLeases.asReversed()) failures.attempt(lease::close)
        failures.throwIfAny()
    }

    private fun uncertainClosingContext(detail: String): ClosingContext {
        return ClosingContext(
            reason = DeactivationReason.FAILURE,
            failure = ModuloFailure(
                code = ModuloFailureCode.INTERNAL,
                retryability = ModuloRetryability.NEVER,
                technicalDiagnostic = detail,
            ),
        )
    }

    private fun awaitDrains(nativeDrain: CompletableFuture<Void>, patchDrains: PatchRuntime.DeactivationResult?): Boolean {
        // One deadline covers both waits; for example, a native drain taking 200 ms leaves 50 ms
        // for the patch drains.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TEARDOWN_DRAIN_GRACE_MILLIS)
        if (!awaitNativeRenderDrain(nativeDrain, remainingGrace(deadline))) return false
        return patchDrains == null || awaitEveryDrain(patchDrains, remainingGrace(deadline))
    }

    private fun remainingGrace(deadline: Long): Duration {
        // Once the deadline has passed, the duration is clamped to zero rather than going
        // negative.
        return Duration.ofNanos((deadline - System.nanoTime()).coerceAtLeast(0L))
    }

    private fun awaitNativeRenderDrain(nativeDrain: CompletableFuture<Void>, timeout: Duration): Boolean {
        return try {
            nativeDrain.get(timeout.toNanos(), TimeUnit.NANOSECONDS)
            true
        } catch (_: TimeoutException) {
            false
        } catch (_: ExecutionException) {
            // A future that completed exceptionally has still finished, so it counts as drained.
            true
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }

    private fun awaitDeferredDrains(nativeDrain: CompletableFuture<Void>, patchDrains: PatchRuntime.DeactivationResult?) {
        var interrupted = false
        // An interrupt does not end the wait; it is remembered and the flag is restored at the
        // end.
        while (true) {
            try {
                nativeDrain.get()
                break
            } catch (_: ExecutionException) {
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (patchDrains != null) {
            while (true) {
                try {
                    // Each call waits up to one day and repeats until awaitAllDrains reports true,
                    // so there is no overall limit.
                    if (patchDrains.awaitAllDrains(DEFERRED_DRAIN_WAIT)) break
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    private fun deactivatePatches(backing: ProfileBacking): PatchRuntime.DeactivationResult? {
        // Returns null when the backing has no authority or no patch runtime was supplied.
        val authority = backing.patchAuthority ?: return null
        val runtime = patches ?: return null
        return try {
            (backing.patchDeactivation ?: patchDeactivator.deactivate(runtime, authority).also {
                backing.patchDeactivation = it
            }).reportCleanup()
        } catch (failure: VirtualMachineError) {
            throw failure
        } catch (failure: Throwable) {
            runtimeLogger.error("modulo patch deactivation failed", failure)
            null
        }
    }

    private fun PatchRuntime.DeactivationResult.reportCleanup(): PatchRuntime.DeactivationResult {
        // A cleanup failure is only logged; the result is still returned and its drains are still
        // awaited.
        if (!cleanupSucceeded()) {
            runtimeLogger.error(
                "modulo patch deactivation for {} left patched bytecode in place (cleanup failed: {}); inactive sites keep their engine cost until the next successful retransform",
                authority,
                cleanupFailure,
            )
        }
        return this
    }

    private fun awaitEveryDrain(result: PatchRuntime.DeactivationResult, timeout: Duration): Boolean {
        return try {
            result.awaitAllDrains(timeout)
        } catch (_: InterruptedException) {
            // Reports not drained after an interrupt, which sends closing to the deferred
            // virtual-thread path.
            Thread.currentThread().interrupt()
            false
        }
    }

    private companion object {
        /** Time the drains may take before cleanup moves to a background virtual thread. */
        const val TEARDOWN_DRAIN_GRACE_MILLIS = 250L

        /**
         * The wait applied to each loop pass on the deferred thread.
         */
        val DEFERRED_DRAIN_WAIT: Duration = Duration.ofDays(1)
    }
}
