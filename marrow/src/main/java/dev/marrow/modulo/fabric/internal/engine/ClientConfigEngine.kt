/*
 * Runs the client side of a configuration handshake. Inbound payloads are admitted under
 * completionLock into a bounded serial mailbox, decoded there and passed as events to a reducer,
 * and an effect runner executes the reducer's commands. Completions of asynchronous effects
 * re-enter the mailbox as further events. A Complete command or a direct failure resolves outcome
 * once. A non-active result closes the mailbox and settles configurationDrained at that point,
 * while an ACTIVE result keeps the mailbox open until the step queued by finishConfiguration
 * closes it. Callers run start, feed onPayload, call finishConfiguration, and report a lost
 * connection through onDisconnected.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.fabric.internal.activation.LoadedSlices
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressBus
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressEvent
import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.modulo.kernel.concurrent.BoundedSerialMailbox
import dev.marrow.modulo.kernel.concurrent.MailboxAdmission
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.internal.configuration.ClientCommand
import dev.marrow.modulo.protocol.internal.configuration.ClientEvent
import dev.marrow.modulo.protocol.internal.configuration.ClientProtocolReducer
import dev.marrow.modulo.protocol.internal.configuration.ClientResume
import dev.marrow.modulo.protocol.internal.configuration.ClientState
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.modulo.protocol.internal.configuration.OperationId
import dev.marrow.modulo.protocol.internal.configuration.ProtocolFailure
import dev.marrow.modulo.protocol.internal.configuration.protocolFailure
import dev.marrow.modulo.protocol.state.ConnectionStateMachine
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Runs the Modulo client configuration phase. Inbound payloads enter a bounded serial mailbox, and
 * completion drains that mailbox before the caller may finish vanilla configuration.
 */
internal class ClientConfigEngine(
    private val transport: EngineTransport,
    private val cache: ContentAddressedCache,
    private val trust: ClientTrust.Gate,
    private val activator: LoadedSlices,
    private val wire: WireKind,
    private val progress: ClientProgressBus,
    private val worker: Executor,
    private val deadlines: ScheduledExecutorService,
    private val clientBuildId: String = DEFAULT_CLIENT_BUILD_ID,
    private val resumed: ResumedSession? = null,
    private val stepDeadlineMillis: Long = DEFAULT_STEP_DEADLINE_MILLIS,
    private val onAuthorityObserved: () -> Unit = {},
    /**
     * Invoked for a configuration payload that arrives after this engine has already resolved `ACTIVE`.
     */
    private val onActiveConfigurationPayload: (Binary) -> Unit,
    /** Optional mount timing recorder, handed to the effect runner. */
    private val mountTiming: MountTiming? = null,
    /** Monotonic nanosecond clock for the mount sample; defaults to [System.nanoTime]. */
    private val monotonicNanos: () -> Long = System::nanoTime,
) {
    // Completed by complete or failImmediately; because CompletableFuture.complete ignores later
    // calls, the first result wins. decode, reduce and finishConfiguration read it with getNow or
    // isDone to choose their path.
    val outcome: CompletableFuture<EngineResult> = CompletableFuture()

    /**
     * Completes once the previous profile currently mounted by this engine has been affirmatively
     * deactivated, or fails when the fresh configuration phase can no longer make that proof.
     */
    private val previousProfileDeactivatedFuture = CompletableFuture<Void?>().apply {
        // With no resumed fingerprint there is no previous profile to deactivate, so the proof
        // holds from construction.
        if (resumed?.activeFingerprint == null) complete(null)
    }

    // minimalCompletionStage hands out a view that observers cannot complete themselves.
    internal val previousProfileDeactivated: CompletionStage<Void?> =
        previousProfileDeactivatedFuture.minimalCompletionStage()

    /**
     * Serializes both terminal publication and mailbox ownership.
     */
    private val completionLock = Any()
    // Completed by the ACTIVE drain step in finishConfiguration, by a VANILLA result in complete,
    // or exceptionally on failure. finishConfiguration returns this future.
    val configurationDrained: CompletableFuture<Void> = CompletableFuture()

    // Volatile because the mailbox reads it through the closed predicate, which runs outside the
    // lock. It is set once the mailbox has been finished.
    @Volatile private var mailboxClosed = false
    // Set by the first finishConfiguration call; after that, any payload is treated as a state
    // violation.
    private var configurationSealed = false
    // Admission-side failure reason. complete uses it to downgrade an ACTIVE terminal to FAILED
    // and as a fallback diagnostic.
    private var admissionFailure: String? = null

    /** Rejection raised while [completionLock] is held; it cannot safely enter the reducer from there. */
    private var deferredExecutorFailure: String? = null

    // Each reduction replaces it. It starts with a random transaction id and either the resumed
    // machine and fingerprint or a fresh machine that keeps HISTORY_LIMIT entries.
    @Volatile private var state =
        ClientState.initial(UUID.randomUUID(), ClientResume(resumed?.machine ?: ConnectionStateMachine.initial(HISTORY_LIMIT), resumed?.activeFingerprint), clientBuildId)

    // onPayload reads this copy under the lock, without entering the mailbox, to reject oversized
    // frames before they are queued.
    @Volatile private var maximumInboundFrameBytes: Int = state.transaction.maximumFrameBytes
    // Re-entrancy guard. While a Failed event produced by an effect failure is being reduced, any
    // further failure bypasses the reducer and goes to failImmediately, so failures cannot
    // recurse.
    private var handlingEffectFailure = false
    // Operation id captured from the reduced state, used to recognise the DeactivationResolved
    // event that settles previousProfileDeactivated.
    private var previousProfileDeactivationOperation: OperationId? = null

    private val mailbox = BoundedSerialMailbox(
        worker,
        MAILBOX_FRAME_SLOTS,
        MAILBOX_PAYLOAD_BYTES,
        { mailboxClosed },
        ::onMailboxActionFailure,
        ::onExecutorRejection,
    )

    init {
        // For example, the default of 30_000 passes, while 500 throws IllegalArgumentException
        // during construction.
        require(stepDeadlineMillis in 1_000L..120_000L) { "Step deadline must be 1..120 s" }
        require(clientBuildId.length in 1..128) { "Client build ID must be 1..128 chars" }
    }

    // Initialised after the init block, so the runner is only built once the argument checks have
    // passed. enqueueCompletion is its route for feeding asynchronous results back as events.
    private var runner: ClientProtocolEffectRunner =
        ClientProtocolEffectRunner(
            object : EngineTransport {
                override fun send(frame: ByteArray) = transport.send(frame)

                override fun disconnect(reason: String) = transport.disconnect(reason)
            },
            cache, trust, activator, wire, progress, deadlines, ::enqueueCompletion,
            onAuthorityObserved, stepDeadlineMillis, mountTiming, monotonicNanos,
        )

    fun start() {
        // Begin is queued rather than reduced directly, so it is ordered ahead of the payloads
        // that arrive afterwards.
        mailbox.enqueue { reduce(ClientEvent.Begin) }
    }

    /**
     * Admits an inbound configuration payload into the mailbox. Overflow disconnects synchronously.
     */
    fun onPayload(payload: ByteArray) {
        var rejectedAfterSeal = false
        var overflow = false
        val reason = "inbound configuration mailbox capacity exceeded"
        // The seal check, closed check, size check and enqueue happen under one lock, so they
        // cannot interleave with finishConfiguration or complete. The follow-up work below runs
        // after the lock is released.
        val executorFailure =
            synchronized(completionLock) {
                when {
                    // Once finishConfiguration has sealed admission, a frame is a state violation.
                    // While the mailbox is open, that failure terminates it as its last action.
                    configurationSealed && !mailboxClosed -> {
                        // terminate queues the state-violation report as the mailbox's final
                        // action.
                        val lateReason = "configuration frame arrived after the vanilla finish boundary"
                        mailbox.terminate(
                            { onMailboxActionFailure(ProtocolException(ProtocolErrorCode.STATE_VIOLATION, lateReason)) },
                            lateReason,
                        )
                    }

                    // Once the mailbox is closed, a frame is a state violation rather than being queued.
                    mailboxClosed -> rejectedAfterSeal = true

                    // For example, with a negotiated limit of 32768, a 40000-byte payload
                    // terminates the mailbox with a FRAME_TOO_LARGE failure. admissionFailure is
                    // set first, so checkNotNull in the action sees it and a later ACTIVE terminal
                    // becomes FAILED.
                    payload.size > maximumInboundFrameBytes -> {
                        admissionFailure = "inbound frame exceeds negotiated limit"
                        mailbox.terminate(
                            { reduce(ClientEvent.Failed(ProtocolFailure(ProtocolErrorCode.FRAME_TOO_LARGE, checkNotNull(admissionFailure)))) },
                            admissionFailure,
                        )
                    }

                    else -> {
                        // An accepted payload is decoded on the mailbox. On OVERFLOW, the reason
                        // is recorded so that complete reports it and the connection is dropped
                        // after the lock is released.
                        val admission = mailbox.enqueueBinaryPayload(payload, reason, ::decode)
                        { reduce(ClientEvent.Failed(ProtocolFailure(ProtocolErrorCode.BACKPRESSURE, reason))) }
                        if (admission == MailboxAdmission.OVERFLOW) {
                            admissionFailure = reason
                            overflow = true
                        }
                    }
                }
                // Takes any executor rejection recorded while this thread held the lock and clears
                // it, so it is raised exactly once below.
                deferredExecutorFailure.also { deferredExecutorFailure = null }
            }
        when {
            executorFailure != null -> failImmediately(executorFailure)
            rejectedAfterSeal ->
                onMailboxActionFailure(
                    ProtocolException(
                        ProtocolErrorCode.STATE_VIOLATION,
                        "configuration frame arrived after the vanilla finish boundary",
                    )
                )

            // runCatching keeps a throwing transport from escaping onPayload.
            overflow -> runCatching { transport.disconnect("modulo sync failed: $reason") }
            else -> Unit
        }
    }

    /**
     * Seals late admissions and returns a completion that follows the reductions for frames already
     * admitted.
     */
    fun finishConfiguration(): CompletableFuture<Void> {
        val executorFailure = synchronized(completionLock) {
            // Repeated calls return the same future without queueing a second finishing step.
            if (!configurationSealed) {
                configurationSealed = true
                if (!mailboxClosed) {
                    // Queued behind every frame already admitted, so it runs after their
                    // reductions.
                    mailbox.enqueue {
                        if (!outcome.isDone) reduce(ClientEvent.ConfigurationFinishing)
                        // Only an ACTIVE result needs draining here; complete or failImmediately
                        // settle configurationDrained for the other outcomes.
                        if (outcome.getNow(null)?.outcome == EngineOutcome.ACTIVE && !mailboxClosed) {
                            // The lock is taken again so that closing the mailbox is atomic with
                            // onPayload's checks. A non-null finish result fails the drain.
                            val failure = synchronized(completionLock) { mailbox.finish().also { mailboxClosed = true } }
                            if (failure == null) configurationDrained.complete(null)
                            else configurationDrained.completeExceptionally(IllegalStateException(failure))
                        }
                    }
                }
            }
            deferredExecutorFailure.also { deferredExecutorFailure = null }
        }
        if (executorFailure != null) failImmediately(executorFailure)
        return configurationDrained
    }

    fun onDisconnected() {
        synchronized(completionLock) {
            if (mailboxClosed) return
            // Recording the reason means an ACTIVE terminal reached later in the queue is reported
            // as FAILED.
            admissionFailure = "connection closed before configuration drain"
        }
        // Once an outcome exists the reducer ignores events, so the drain and deactivation futures
        // are failed directly. The outcome.complete inside failImmediately then has no effect.
        if (outcome.isDone) {
            failImmediately("connection closed before configuration drain")
        } else if (mailbox.terminate({ reduce(ClientEvent.Disconnected) }) ==
            MailboxAdmission.REJECTED && !outcome.isDone) {
            // When the mailbox rejects the Disconnected action, a cleanup completion still
            // guarantees that the engine fails.
            mailbox.enqueueCleanupCompletion { failImmediately("connection closed before reducer cleanup") }
        }
    }

    /**
     * Fails at once, or, while [completionLock] is held, records the failure for the caller to raise
     * after releasing the lock.
     */
    internal fun onExecutorRejection(reason: String) {
        // Callers that hold the lock read deferredExecutorFailure after releasing it and call
        // failImmediately then.
        if (Thread.holdsLock(completionLock)) {
            admissionFailure = reason
            deferredExecutorFailure = reason
        } else {
            failImmediately(reason)
        }
    }

    internal fun decode(payload: Binary) {
        // An ACTIVE result means the reducer is finished, so late frames go to the runtime
        // callback without being decoded.
        if (outcome.getNow(null)?.outcome == EngineOutcome.ACTIVE) {
            // After an ACTIVE result the reducer has terminated; the payload goes to the runtime instead.
            onActiveConfigurationPayload(payload)
            return
        }
        val raw = payload
        // A codec is built for each payload, so it uses whatever limit the most recent reduction
        // negotiated.
        val frame = ClientFrameCodec(this.maximumInboundFrameBytes).decode(payload)
        ClientFrameContract.requireConfigurationFrame(frame)
        reduce(ClientEvent.Inbound(raw, frame))
    }

    internal fun enqueueCompletion(event: ClientEvent) {
        val action = Runnable { reduce(event) }
        // DeactivationResolved uses enqueueCleanupCompletion, the same entry onDisconnected uses
        // after a rejected terminate. Other events use enqueueCompletion.
        if (event is ClientEvent.DeactivationResolved) mailbox.enqueueCleanupCompletion(action) else mailbox.enqueueCompletion(action)
    }

    private fun reduce(event: ClientEvent) {
        // After the outcome is set, events are dropped, except that a Failed event still fails the
        // engine directly.
        if (outcome.isDone) {
            if (event is ClientEvent.Failed) failImmediately(event.failure.diagnostic)
            return
        }
        val reduction = ClientProtocolReducer.reduce(state, event)
        state = reduction.state
        // Settled before commands run, so a Complete command sees the captured deactivation
        // operation.
        settlePreviousProfileDeactivation(event)
        // The inbound frame limit follows the reduced state before its commands run.
        this.maximumInboundFrameBytes = state.transaction.maximumFrameBytes
        // Commands run in order. A Complete command resolves the outcome only after the runner has
        // executed it.
        for (command in reduction.commands) {
            try {
                runner.execute(command, state)
                if (command is ClientCommand.Complete) complete(command.terminal)
            } catch (failure: VirtualMachineError) {
                throw failure
            } catch (failure: Throwable) {
                // The first effect failure is turned into a Failed event so the reducer emits its
                // own error commands. A failure while that event is handled, or while a Failed
                // event is being reduced, fails directly.
                if (!handlingEffectFailure && event !is ClientEvent.Failed) {
                    handlingEffectFailure = true
                    try {
                        reduce(ClientEvent.Failed(protocolFailure(failure)))
                    } finally {
                        handlingEffectFailure = false
                    }
                } else {
                    failImmediately(failure.message ?: failure.javaClass.simpleName)
                }
                // The remaining commands from this reduction are skipped after a failure.
                return
            }
        }
    }

    private fun settlePreviousProfileDeactivation(event: ClientEvent) {
        // The operation is captured from the first reduction whose state exposes one.
        if (!previousProfileDeactivatedFuture.isDone && previousProfileDeactivationOperation == null) {
            when (val operation = state.deactivationOperation) {
                null ->
                    if (event == ClientEvent.Begin) {
                        previousProfileDeactivatedFuture.completeExceptionally(
                            IllegalStateException("Re-entry did not schedule previous-profile deactivation"),
                        )
                    }

                else -> previousProfileDeactivationOperation = operation
            }
        }
        // Only the resolution of the captured operation settles the proof; results for other
        // operations are ignored.
        if (event is ClientEvent.DeactivationResolved && event.operation == previousProfileDeactivationOperation &&
            !previousProfileDeactivatedFuture.isDone
        ) {
            if (event.succeeded) {
                previousProfileDeactivatedFuture.complete(null)
            } else {
                previousProfileDeactivatedFuture.completeExceptionally(
                    IllegalStateException(
                        event.diagnostic.ifEmpty { "Previous profile deactivation became uncertain" }
                    )
                )
            }
        }
    }

    /**
     * Non-protocol mailbox-owner callback. It repeats the protocol-failure projection while the
     * reduction is active, so reducer error commands remain the only path into the transaction.
     */
    internal fun onMailboxActionFailure(failure: Throwable) {
        when {
            // A failure after a non-FAILED result, such as ACTIVE, still tears the engine down;
            // one after FAILED is ignored.
            outcome.isDone -> {
                if (outcome.getNow(null)?.outcome !== EngineOutcome.FAILED) {
                    failImmediately(failure.message ?: failure.javaClass.simpleName)
                }
            }

            // A nested failure during failure handling skips the reducer, which prevents
            // recursion.
            this.handlingEffectFailure -> failImmediately(failure.message ?: failure.javaClass.simpleName)

            else -> {
                handlingEffectFailure = true
                try {
                    reduce(ClientEvent.Failed(protocolFailure(failure)))
                } finally {
                    handlingEffectFailure = false
                }
            }
        }
    }

    private fun complete(terminal: ConfigurationTerminal) {
        val result = synchronized(completionLock) {
            // Only the first terminal is published.
            if (outcome.isDone) return
            // An ACTIVE result keeps the mailbox open for the later drain, so only a recorded
            // admission failure can downgrade it. Other terminals finish the mailbox now, and a
            // failure reported by that finish turns, for example, VANILLA into FAILED.
            val mailboxFailure = if (terminal == ConfigurationTerminal.ACTIVE) admissionFailure else mailbox.finish()
            val effective = if (mailboxFailure == null) terminal else ConfigurationTerminal.FAILED

            if (effective != ConfigurationTerminal.ACTIVE) {
                // Marking the mailbox closed makes onPayload reject further frames.
                mailbox.finish()
                mailboxClosed = true
            }

            val offer = state.offer

            // Only an active result carries the fingerprint, packages, session and channels.
            EngineResult(
                when (effective) {
                    ConfigurationTerminal.ACTIVE -> EngineOutcome.ACTIVE
                    ConfigurationTerminal.VANILLA -> EngineOutcome.VANILLA
                    ConfigurationTerminal.FAILED, ConfigurationTerminal.CLOSED -> EngineOutcome.FAILED
                },
                state.transaction.machine,
                if (effective == ConfigurationTerminal.ACTIVE) state.activeFingerprint else null,
                if (effective == ConfigurationTerminal.ACTIVE) offer?.packages.orEmpty() else emptyList(),
                if (effective == ConfigurationTerminal.ACTIVE) {
                    state.transaction.sessionId
                } else {
                    null
                },
                state.transaction.expectedInboundSequence,
                state.transaction.nextOutboundSequence,
                state.transaction.maximumFrameBytes,
                if (effective == ConfigurationTerminal.ACTIVE) offer?.receivedChannels.orEmpty() else emptyList(),
            )
        }
        // The runner is closed outside the lock.
        runner.close()
        // Any terminal reached before the deactivation proof counts as failing that proof.
        if (!previousProfileDeactivatedFuture.isDone) {
            previousProfileDeactivatedFuture.completeExceptionally(
                IllegalStateException(
                    "Configuration ended before previous-profile deactivation was proven"
                )
            )
        }
        if (result.outcome != EngineOutcome.ACTIVE) {
            if (result.outcome == EngineOutcome.VANILLA) {
                configurationDrained.complete(null)
            } else {
                // The reason is chosen in this order: the transaction's failure diagnostic, then
                // admissionFailure, then a generic message.
                val candidateReason = state.transaction.failure?.diagnostic
                val reason =
                    candidateReason
                        ?: synchronized(completionLock) {
                            admissionFailure
                        }
                        ?: "configuration failed"
                configurationDrained.completeExceptionally(IllegalStateException(reason))
                progress.publish(ClientProgressEvent.SessionFailed(reason))
                // The disconnect reason is truncated to 200 characters; runCatching absorbs
                // transport errors.
                runCatching { transport.disconnect("modulo sync failed: ${reason.take(200)}") }
            }
        }
        // The outcome is completed last, so its observers find the drain future and progress
        // events already settled.
        outcome.complete(result)
    }

    private fun failImmediately(reason: String) {
        synchronized(completionLock) {
            admissionFailure = reason
            // Closing under the lock makes onPayload reject further frames from now on.
            mailboxClosed = true
            mailbox.finish()
        }
        runner.close()
        // Diagnostics are capped at 512 characters for the futures and the progress event.
        configurationDrained.completeExceptionally(IllegalStateException(reason.take(512)))
        if (!previousProfileDeactivatedFuture.isDone) {
            previousProfileDeactivatedFuture.completeExceptionally(
                IllegalStateException(reason.take(512))
            )
        }
        runCatching { transport.disconnect("modulo sync failed: ${reason.take(200)}") }
        progress.publish(ClientProgressEvent.SessionFailed(reason.take(512)))
        // A failed result carries no fingerprint, packages or session, only the sequence and
        // frame-size counters. If an outcome already exists, this call has no effect.
        outcome.complete(
            EngineResult(
                EngineOutcome.FAILED,
                state.transaction.machine,
                null,
                emptyList(),
                null,
                state.transaction.expectedInboundSequence,
                state.transaction.nextOutboundSequence,
                state.transaction.maximumFrameBytes,
            )
        )
    }

    companion object {
        const val DEFAULT_CLIENT_BUILD_ID: String = "modulo-fabric-26.2"
        private const val DEFAULT_STEP_DEADLINE_MILLIS: Long = 30_000L
        /**
         * Size of the history given to a fresh ConnectionStateMachine when no session is resumed.
         */
        private const val HISTORY_LIMIT: Int = 4_096

        /**
         * Passed to BoundedSerialMailbox as its frame-slot capacity.
         */
        const val MAILBOX_FRAME_SLOTS: Int = 64

        /**
         * Passed to BoundedSerialMailbox as its payload-byte capacity.
         */
        const val MAILBOX_PAYLOAD_BYTES: Long = 1_228_760L
    }
}
