package dev.marrow.modulo.fabric.internal.platform

import net.minecraft.client.Minecraft
import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs client work submitted from any thread on the Minecraft submission queue.
 *
 * Immediate execution is itself a submission: it joins the same FIFO as every background handoff,
 * so foreground work can never overtake work queued before it. The internal drain claim keeps the
 * queue serial across any number of Minecraft submissions; nested foreground work is queued and run
 * by the active drain instead of recursing through the caller.
 */
internal class ClientThreadDispatch(
    private val clientThread: Executor,
    private val isClientThread: () -> Boolean,
) {
    /**
     * minecraft.execute is the Minecraft submission queue. The client thread is recognised by
     * identity against its running thread.
     */
    constructor(minecraft: Minecraft) : this(
        clientThread = Executor { command -> minecraft.execute(command) },
        isClientThread = { Thread.currentThread() === minecraft.runningThread },
    )

    private val executionMonitor = Any()
    // Identity keeps every queued execution distinct even if submitters hand in the same instance.
    private class PendingExecution(val action: Runnable)

    /**
     * Both fields are guarded by executionMonitor. While the flag is false the queue is empty,
     * because the drain clears the flag only when the queue is empty.
     */
    private val pendingExecutions = ArrayDeque<PendingExecution>()
    private var executionDrainActive = false

    fun execute(action: Runnable) {
        val pending = PendingExecution(action)
        val runInline = synchronized(executionMonitor) {
            pendingExecutions.addLast(pending)
            // Because synchronized is inline, this returns from execute itself. The active drain
            // will run the entry just queued.
            if (executionDrainActive) {
                return
            }
            executionDrainActive = true
            // One race-token decides whether the drain became exactly one of these submissions or
            // neither, so the busy flag can never strand queued work behind a lost claim.
            if (isClientThread()) {
                // On the client thread the drain runs inline after the lock is released.
                true
            } else {
                val submissionClaimed = AtomicBoolean()
                try {
                    clientThread.execute {
                        // Whichever side wins the token owns the claim: either this drain runs or
                        // the rejection path rolls back, never both.
                        if (submissionClaimed.compareAndSet(false, true)) {
                            drainExecutions()
                        }
                    }
                    false
                } catch (failure: Throwable) {
                    // The executor rejected the drain: withdraw this entry and release the claim so
                    // later work can start a new drain.
                    if (submissionClaimed.compareAndSet(false, true)) {
                        // PendingExecution has no equals override, so this removes exactly this
                        // entry by identity.
                        pendingExecutions.remove(pending)
                        executionDrainActive = false
                    }
                    throw failure
                }
            }
        }
        // Running outside the lock lets actions call execute again without deadlock. Nested calls
        // see the active flag and are queued.
        if (runInline) {
            drainExecutions()
        }
    }

    private fun drainExecutions() {
        var primaryFailure: Throwable? = null
        while (true) {
            val runnable = synchronized(executionMonitor) {
                if (pendingExecutions.isEmpty()) {
                    // The flag is cleared under the same lock as addLast, so a submission either
                    // joins this drain or starts a new one.
                    executionDrainActive = false
                    null
                } else {
                    pendingExecutions.removeFirst().action
                }
            }
            if (runnable == null) {
                // The first failure is thrown only after the queue is empty and the claim is
                // released.
                primaryFailure?.let { throw it }
                return
            }

            try {
                runnable.run()
            } catch (failure: Throwable) {
                // Keep draining until the queue is empty and preserve every failure; leaving the
                // loop early could orphan queued work.
                if (primaryFailure == null) {
                    primaryFailure = failure
                } else if (failure !== primaryFailure) {
                    primaryFailure.addSuppressed(failure)
                }
            }
        }
    }
}
