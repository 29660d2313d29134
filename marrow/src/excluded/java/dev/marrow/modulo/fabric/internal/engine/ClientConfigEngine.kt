/*
 * Runs one client configuration exchange as a serial event loop. Inbound payloads are
 * size-checked, queued on a bounded mailbox, then decoded and fed to ClientProtocolReducer. Each
 * reduction replaces the state and yields commands, which ClientProtocolEffectRunner executes;
 * asynchronous results re-enter the mailbox through enqueueCompletion, so every reduction runs on
 * that one lane. Either complete or failImmediately settles the outcome once under completionLock,
 * and previousProfileDeactivated separately reports whether the resumed session's active profile
 * was confirmed deactivated. Nothing is reduced until start queues Begin.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressBus
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressEvent
import dev.marrow.modulo.fabric.internal.trust.ConnectionTrustGate
import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
import dev.marrow.modulo.kernel.concurrent.BoundedSerialMailbox
import dev.marrow.modulo.kernel.concurrent.MailboxAdmission
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.internal.configuration.ClientCommand
import dev.marrow.modulo.protocol.internal.configuration.ClientEvent
import dev.marrow.modulo.protocol.internal.configuration.ClientProtocolReducer
import dev.marrow.modulo.protocol.internal.configuration.ClientResume
import dev.marrow.modulo.protocol.internal.configuration.ClientState
import dev.marrow.modulo.protocol.internal.configuration.protocolFailure
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTimingSink
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTimingTracker
import dev.marrow.modulo.protocol.internal.configuration.OperationId
import dev.marrow.modulo.protocol.internal.configuration.ProtocolFailure
import dev.marrow.modulo.protocol.state.ConnectionStateMachine

import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** Drives one client configuration connection; reducer work runs on the mailbox lane. */
internal class ClientConfigEngine(
  private val endpoint: EndpointIdentity,
  private val transport: EngineTransport,
  private val cache: ContentAddressedCache,
  private val trust: ConnectionTrustGate,
  private val activator: ProfileActivator,
  private val progress: ClientProgressBus,
  private val worker: Executor,
  private val deadlines: ScheduledExecutorService,
  private val clientBuildId: String = DEFAULT_CLIENT_BUILD_ID,
  private val resumed: ResumedSession? = null,
  private val stepDeadlineMillis: Long = DEFAULT_STEP_DEADLINE_MILLIS,
  private val onAuthorityObserved: () -> Unit = {},
  private val activationBarrier: ActivationBarrier = ActivationBarrier.ALLOW,
  private val timingSink: ConfigurationTimingSink = ConfigurationTimingSink.NOOP,
  private val mountTiming: MountTiming? = null,
  private val monotonicNanos: () -> Long = System::nanoTime,
) {
  // Settled once, by complete or failImmediately; its isDone also serves as the mailbox's terminal
  // test, so queued work stops once it is set.
  private val outcome = CompletableFuture<EngineResult>()
  // With no resumed active fingerprint there is nothing to deactivate, so the future starts
  // completed; otherwise only a matching DeactivationResolved or termination settles it.
  private val previousProfileDeactivatedFuture = CompletableFuture<Void?>().also { future ->
    if (resumed?.activeFingerprint == null) future.complete(null)
  }
  // A minimal stage, so callers can observe the result but cannot complete it themselves.
  internal val previousProfileDeactivated: CompletionStage<Void?> =
    previousProfileDeactivatedFuture.minimalCompletionStage()
  private val completionLock = Any()
  // Only reduce replaces this snapshot; it is volatile so that readers on other threads see the
  // latest value.
  @Volatile private var state = ClientState.initial(
    UUID.randomUUID(),
    ClientResume(resumed?.machine ?: ConnectionStateMachine.initial(HISTORY_LIMIT), resumed?.activeFingerprint),
    clientBuildId,
  )
  // Cached copy of the negotiated limit, so onPayload can reject oversized frames on the caller's
  // thread before they reach the mailbox; reduce refreshes it after every event.
  @Volatile private var maximumInboundFrameBytes = state.transaction.maximumFrameBytes
  // Set while one effect failure is being reduced into a Failed event; a second failure during
  // that handling skips the reducer and goes to failImmediately, which prevents recursion.
  private var handlingEffectFailure = false
  // Operation id of the deactivation the reducer scheduled; only a DeactivationResolved carrying
  // this id may settle previousProfileDeactivated.
  private var previousProfileDeactivationOperation: OperationId? = null
  private val timing = ConfigurationTimingTracker(monotonicNanos) { sample ->
    timingSink.record(sample)
  }
  // Bounded both by message count and by queued payload bytes; an overflow ends the session
  // through failImmediately.
  private val mailbox = BoundedSerialMailbox(
    worker = worker,
    maximumMessages = MAILBOX_FRAME_SLOTS,
    maximumOpaquePayloadBytes = MAILBOX_PAYLOAD_BYTES,
    isTerminal = outcome::isDone,
    onActionFailure = ::onMailboxActionFailure,
    onOverflow = ::failImmediately,
  )

  init {
    // For example, a 500 ms deadline throws IllegalArgumentException here, before the runner is
    // built.
    require(stepDeadlineMillis in 1_000L..120_000L) { "Step deadline must be 1..120 s" }
    require(clientBuildId.length in 1..128) { "Client build ID must be 1..128 chars" }
  }

  // Completions are routed through enqueueCompletion, so effect results are reduced on the mailbox
  // lane rather than on the thread that produced them.
  private var runner = ClientProtocolEffectRunner(
    endpoint = endpoint,
    transport = object : EngineTransport {
      override fun send(frame: ByteArray) = transport.send(frame)
      override fun disconnect(reason: String) = transport.disconnect(reason)
    },
    cache = cache,
    trust = trust,
    activator = activator,
    progress = progress,
    deadlines = deadlines,
    onCompletion = ::enqueueCompletion,
    activationBarrier = activationBarrier,
    onAuthorityObserved = onAuthorityObserved,
    stepDeadlineMillis = stepDeadlineMillis,
    mountTiming = mountTiming,
    monotonicNanos = monotonicNanos,
  )

  // Begin also lets settlePreviousProfileDeactivation check that a re-entry scheduled
  // deactivation.
  fun start() { mailbox.enqueue { reduce(ClientEvent.Begin) } }

  fun onPayload(payload: ByteArray) {
    val maximum = maximumInboundFrameBytes
    // If the limit is 65536 and a 70000-byte payload arrives, the mailbox is terminated with a
    // FRAME_TOO_LARGE failure instead of the payload being queued.
    if (payload.size > maximum) {
      mailbox.terminate(
        overflow = {
          reduce(
            ClientEvent.Failed(
              ProtocolFailure(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Inbound frame has ${payload.size} bytes, above negotiated $maximum",
              ),
            ),
          )
        },
        reason = "inbound frame exceeds negotiated limit",
      )
      return
    }
    val reason = "inbound configuration mailbox capacity exceeded"
    val admission = mailbox.enqueueBinaryPayload(
      payload = payload,
      reason = reason,
      task = ::decode,
      overflow = {
        reduce(
          ClientEvent.Failed(
            ProtocolFailure(
              ProtocolErrorCode.BACKPRESSURE,
              reason,
            ),
          ),
        )
      },
    )
    // Disconnects at once on the caller's thread; runCatching keeps a transport exception from
    // escaping into the payload callback.
    if (admission == MailboxAdmission.OVERFLOW) runCatching {
      transport.disconnect("modulo sync failed: $reason")
    }
  }

  fun onConfigurationFinishing() {
    mailbox.enqueue { reduce(ClientEvent.ConfigurationFinishing) }
  }

  fun onDisconnected() {
    val admission = mailbox.terminate { reduce(ClientEvent.Disconnected) }
    // If termination was rejected while the outcome is still open, a cleanup task forces failure
    // so the session cannot be left unsettled.
    if (admission == MailboxAdmission.REJECTED && !outcome.isDone) {
      mailbox.enqueueCleanupCompletion { failImmediately("connection closed before reducer cleanup") }
    }
  }

  private fun decode(payload: Binary) {
    val raw = payload
    // Decoding runs on the lane with the current limit; a codec or contract exception surfaces
    // through onMailboxActionFailure.
    val frame = ClientFrameCodec(maximumInboundFrameBytes).decode(payload)
    ClientFrameContract.requireConfigurationFrame(frame)
    reduce(ClientEvent.Inbound(raw, frame))
  }

  private fun enqueueCompletion(event: ClientEvent) {
    val action = Runnable { reduce(event) }
    // DeactivationResolved goes to the cleanup-completion queue, the same queue onDisconnected
    // uses, while other results use the normal completion queue.
    if (event is ClientEvent.DeactivationResolved) mailbox.enqueueCleanupCompletion(action)
    else mailbox.enqueueCompletion(action)
  }

  // Order matters: state is replaced first, deactivation tracking and timing see the new state,
  // and the frame limit is refreshed before any command runs.
  private fun reduce(event: ClientEvent) {
    val reduction = ClientProtocolReducer.reduce(state, event)
    state = reduction.state
    settlePreviousProfileDeactivation(event)
    timing.observe(state.transaction.machine.state, state.transaction.terminal)
    maximumInboundFrameBytes = state.transaction.maximumFrameBytes
    for (command in reduction.commands) {
      try {
        runner.execute(command, state)
        // Complete runs only after the runner has executed it, so the terminal sees state that
        // already includes its effects.
        if (command is ClientCommand.Complete) complete(command.terminal)
      } catch (failure: VirtualMachineError) {
        throw failure
      } catch (failure: Throwable) {
        // The first effect failure becomes a Failed event; the early return drops the remaining
        // commands of this reduction. A failure while reducing Failed, or during that handling,
        // ends the session directly.
        if (!handlingEffectFailure && event !is ClientEvent.Failed) {
          handlingEffectFailure = true
          try { reduce(ClientEvent.Failed(protocolFailure(failure))) } finally {
            handlingEffectFailure = false
          }
          return
        }
        failImmediately(failure.message ?: failure.javaClass.simpleName)
        return
      }
    }
  }

  // The first reduction that exposes a deactivation operation pins its id. If Begin leaves the
  // future pending without scheduling one, the future fails at once.
  private fun settlePreviousProfileDeactivation(event: ClientEvent) {
    if (!previousProfileDeactivatedFuture.isDone && previousProfileDeactivationOperation == null) {
      val pending = state.deactivationOperation
      if (pending != null) previousProfileDeactivationOperation = pending
      else if (event == ClientEvent.Begin) previousProfileDeactivatedFuture.completeExceptionally(
        IllegalStateException("Re-entry did not schedule previous-profile deactivation"),
      )
    }
    val completion = event as? ClientEvent.DeactivationResolved ?: return
    if (completion.operation != previousProfileDeactivationOperation || previousProfileDeactivatedFuture.isDone) return
    // An empty diagnostic is replaced with a default message, so the failure never carries a blank
    // reason.
    if (completion.succeeded) previousProfileDeactivatedFuture.complete(null)
    else previousProfileDeactivatedFuture.completeExceptionally(
      IllegalStateException(completion.diagnostic.ifEmpty { "Previous profile deactivation became uncertain" }),
    )
  }

  // Mirrors the catch path in reduce for exceptions thrown by mailbox tasks such as decode;
  // failures after the outcome is set are ignored.
  private fun onMailboxActionFailure(failure: Throwable) {
    if (outcome.isDone) return
    if (handlingEffectFailure) {
      failImmediately(failure.message ?: failure.javaClass.simpleName)
      return
    }
    handlingEffectFailure = true
    try {
      reduce(ClientEvent.Failed(protocolFailure(failure)))
    } finally {
      handlingEffectFailure = false
    }
  }

  private fun complete(terminal: ConfigurationTerminal) {
    synchronized(completionLock) {
    if (outcome.isDone) return
    // A terminal reached before deactivation was proven resolves that future as failed, so waiters
    // never hang.
    if (!previousProfileDeactivatedFuture.isDone) {
      previousProfileDeactivatedFuture.completeExceptionally(
        IllegalStateException("Configuration ended before previous-profile deactivation was proven"),
      )
    }
    val mailboxFailure = mailbox.finish()
    // finish returns failure text when the mailbox itself failed, which overrides even an ACTIVE
    // terminal to FAILED.
    val effective = if (mailboxFailure != null) ConfigurationTerminal.FAILED else terminal
    if (mailboxFailure != null) runCatching {
      transport.disconnect("modulo sync failed: ${mailboxFailure.take(200)}")
    }
    runner.close()
    // Only ACTIVE reports fingerprint, packages and session id; sequence counters and frame limit
    // are always carried so a later session can continue from them.
    val active = effective == ConfigurationTerminal.ACTIVE
    val offer = state.offer
    val result = EngineResult(
      outcome = when (effective) {
        ConfigurationTerminal.ACTIVE -> EngineOutcome.ACTIVE
        ConfigurationTerminal.VANILLA -> EngineOutcome.VANILLA
        ConfigurationTerminal.FAILED, ConfigurationTerminal.CLOSED -> EngineOutcome.FAILED
      },
      machine = state.transaction.machine,
      activeFingerprint = if (active) state.activeFingerprint else null,
      packages = if (active) offer?.packages.orEmpty() else emptyList(),
      sessionId = if (active) state.transaction.sessionId else null,
      nextInboundSequence = state.transaction.expectedInboundSequence,
      nextOutboundSequence = state.transaction.nextOutboundSequence,
      maximumFrameBytes = state.transaction.maximumFrameBytes,
    )
    // CLOSED also maps to FAILED but publishes no SessionFailed; the diagnostic falls back from
    // the reducer failure to the mailbox text to a fixed message.
    if (!active && effective == ConfigurationTerminal.FAILED) {
      progress.publish(
        ClientProgressEvent.SessionFailed(
          state.transaction.failure?.diagnostic ?: mailboxFailure ?: "configuration failed",
        ),
      )
    }
    outcome.complete(result)
    }
  }

  // Bypasses the reducer entirely; the reason is cut to 512 chars for the future and progress
  // event and to 200 for the disconnect message.
  private fun failImmediately(reason: String) {
    synchronized(completionLock) {
    if (outcome.isDone) return
    if (!previousProfileDeactivatedFuture.isDone) {
      previousProfileDeactivatedFuture.completeExceptionally(IllegalStateException(reason.take(512)))
    }
    mailbox.finish()
    runner.close()
    runCatching {
      transport.disconnect("modulo sync failed: ${reason.take(200)}")
    }
    progress.publish(ClientProgressEvent.SessionFailed(reason.take(512)))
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
      ),
    )
    }
  }

  companion object {
    /** Client build ID used when none is given. */
    const val DEFAULT_CLIENT_BUILD_ID: String = "modulo-fabric-26.2"
    private const val DEFAULT_STEP_DEADLINE_MILLIS = 30_000L
    /**
     * Passed to ConnectionStateMachine.initial when no resumed machine is supplied.
     */
    private const val HISTORY_LIMIT = 4_096
    /**
     * Mailbox bounds also used by this engine's constructor; exceeding either bound ends the
     * session.
     */
    const val MAILBOX_FRAME_SLOTS = 64
    const val MAILBOX_PAYLOAD_BYTES = 1_228_760L
  }
}
