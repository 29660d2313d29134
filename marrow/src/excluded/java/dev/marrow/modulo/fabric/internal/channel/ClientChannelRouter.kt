/*
 * Routes extension channel traffic between the client and the server over two lanes: a config lane
 * used during the handshake and a play lane used after it. Extension registries made by create
 * queue sends on their scheduler, and send picks the lane. Inbound bytes enter through
 * dispatchConfiguration or dispatch, are decoded and sequence-checked, and are handed to the
 * scoped channel registry. All session state (session id, peer, both sequence counters, codec and
 * queues) is guarded by sequenceLock. The expected order is onConfigurationStarted, acceptSession,
 * optionally beginMountQueue, openConfigLane, onPlayReady, and finally close. Any protocol
 * violation sends an ERROR frame, clears the session and asks the disconnect callback to drop the
 * connection.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.ChannelBackpressureException
import dev.marrow.modulo.common.ChannelId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.ChannelRegistry
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.common.ScopeClosedException
import dev.marrow.modulo.common.ScopeState
import dev.marrow.modulo.kernel.channel.ConfigLaneDispatch
import dev.marrow.modulo.kernel.channel.LocalChannelRole
import dev.marrow.modulo.kernel.channel.ScopedChannelRegistry
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ChannelEnvelope
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.ClientPayloadCodec
import dev.marrow.modulo.protocol.client.ConfigChannelCodec
import dev.marrow.modulo.protocol.client.ConfigChannelReassembler
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SyncError
import dev.marrow.modulo.protocol.validation.Utf8Text
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Acts both as the Registration that close shuts down and as the factory for per-extension channel
 * registries. warning receives every rejected frame and failed callback; disconnect is invoked
 * with a reason whenever the session is terminated.
 */
internal class ClientChannelRouter(
    private val sink: ClientPlayFrameSink,
    private val warning: (String, Throwable?) -> Unit,
    private val disconnect: ClientPlayDisconnect = ClientPlayDisconnect { },
) : Registration, ClientChannelRegistryFactory {
    // binding is an opaque owner token that closeConfigLane compares by identity. sink is the
    // lane's own outlet, separate from the router's play sink. reassembler joins fragmented
    // inbound messages.
    private class ConfigLane(val binding: Any, val sink: ClientPlayFrameSink, val reassembler: ConfigChannelReassembler) {
        /**
         * When false, config-capable sends skip this lane and fall through to the mount queue or
         * the play path. Inbound frames are still accepted.
         */
        var sendable: Boolean = true
    }

    // Set once by close and never reset, so a closed router ignores all later sessions.
    private val closed = AtomicBoolean(false)
    // True only between onPlayReady and the next terminate, close or onConfigurationStarted;
    // dispatch drops play frames whenever it is false.
    private val ready = AtomicBoolean(false)
    // Shared by play envelopes and config fragments, so every outgoing message gets a distinct id
    // within this router.
    private val messageIds = AtomicLong(0)
    // Guards every mutable field below. Calls nest safely because JVM monitors are re-entrant, for
    // example dispatch calling failPlay.
    private val sequenceLock = Any()
    private var acceptedSessionId: UUID? = null
    private var sessionPeer: ClientServerPeer? = null
    // One inbound counter serves both lanes. A config frame with sequence 4 is followed by 5,
    // whether that next frame arrives on config or play.
    private var expectedInbound: Long = 0
    // Outbound counterpart: config fragments, play data and ERROR frames all take the next value
    // from this counter.
    private var nextOutbound: Long = 0
    // Replaced in acceptSession with the session's frame limit and reverted to a default codec by
    // onConfigurationStarted.
    private var frameCodec = ClientFrameCodec()
    private var configLane: ConfigLane? = null
    // Inbound config frames that arrive before the lane opens. They are stored as copies and
    // replayed by openConfigLane.
    private val pendingConfigFrames = ArrayDeque<ByteArray>()
    private var pendingConfigBytes = 0
    // Set on overflow; later frames are dropped until the buffer is cleared, and openConfigLane
    // then reports HandoffOverflow.
    private var pendingConfigPoisoned = false

    // Config-capable sends issued before the lane opens queue here and flush in order once it does.
    private val mountQueue = ArrayDeque<() -> Unit>()
    // Total body bytes of the queued closures, kept to enforce the 2 MiB bound.
    private var mountQueueBytes = 0
    // Set when the mount queue overflows. Every later mount send fails, and openConfigLane reports
    // MountOverflow.
    private var mountQueuePoisoned = false
    // Set by beginMountQueue and cleared once the queue flushes or is cleared; send only queues
    // config-capable keys while this is true.
    private var mounting = false

    // Notified with System.nanoTime() once the mount queue has been flushed into the lane.
    private var mountQueueFlushedListener: ((Long) -> Unit)? = null

    // Play envelopes encoded while the play sender is suspended; they flush in order once play is ready.
    private val deferredPlayEnvelopes = ArrayDeque<Binary>()
    // Sum of the deferred payload sizes, checked against MAXIMUM_DEFERRED_PLAY_BYTES.
    private var deferredPlayBytes = 0
    // Set by suspendPlaySequencing. While true, play sends are encoded but get no sequence number
    // until flushDeferredPlayLocked.
    private var playSenderSuspended = false

    // Failures thrown by receiver callbacks are only logged here and do not end the session.
    private val channels = ScopedChannelRegistry(LocalChannelRole.CLIENT) { identity, channel, failure ->
        warning("Channel callback failed for ${identity.packageId} on $channel", failure)
    }

    // Both sender lambdas follow the same pattern: hop onto the extension's default scheduler,
    // re-check the scope, call send, and relay its outcome into a fresh future returned to the
    // caller.
    override fun create(
        identity: ExtensionIdentity,
        extensionScope: RuntimeScope,
        defaultScheduler: DeliveryScheduler,
    ): ChannelRegistry = channels.forExtension(
        identity,
        extensionScope,
        defaultScheduler,
        { key, body ->
            val result = CompletableFuture<Void>()
            // Guards against execute itself throwing, for example when the scheduler rejects the
            // task, so the caller gets a failed future instead of an exception.
            try {
                defaultScheduler.execute {
                    try {
                        // The scope state is read when the task runs, not when it is queued, so a
                        // scope that closes in between fails the send with ScopeClosedException.
                        val state = extensionScope.state
                        if (state != ScopeState.OPENING && state != ScopeState.ACTIVE) {
                            result.completeExceptionally(ScopeClosedException(extensionScope.id, state))
                        } else {
                            // send always returns an already-completed stage; whenComplete copies
                            // its success or failure into result.
                            send(key, body).whenComplete { _, failure ->
                                if (failure === null) result.complete(null)
                                else result.completeExceptionally(failure)
                            }
                        }
                    } catch (failure: Throwable) {
                        result.completeExceptionally(failure)
                    }
                }
            } catch (failure: Throwable) {
                result.completeExceptionally(failure)
            }
            // Returned at once; it completes later on the scheduler thread.
            result
        },
        peerSender = { key, body, peer ->
            val result = CompletableFuture<Void>()
            try {
                defaultScheduler.execute {
                    try {
                        val state = extensionScope.state
                        if (state != ScopeState.OPENING && state != ScopeState.ACTIVE) {
                            result.completeExceptionally(ScopeClosedException(extensionScope.id, state))
                        } else if (peer !is ClientServerPeer) {
                            result.completeExceptionally(
                                IllegalArgumentException("Peer does not originate from this client runtime"),
                            )
                        } else {
                            // The peer is passed as pinnedPeer, so send drops the message if this
                            // peer belongs to an earlier session.
                            send(key, body, peer).whenComplete { _, failure ->
                                if (failure === null) result.complete(null)
                                else result.completeExceptionally(failure)
                            }
                        }
                    } catch (failure: Throwable) {
                        result.completeExceptionally(failure)
                    }
                }
            } catch (failure: Throwable) {
                result.completeExceptionally(failure)
            }
            result
        },
    )

    // Resets every session field for a new configuration phase but leaves closed alone. Any lane,
    // buffered frames, mount queue and deferred play data from before are discarded.
    fun onConfigurationStarted() = synchronized(sequenceLock) {
        ready.set(false)
        acceptedSessionId = null
        sessionPeer = null
        expectedInbound = 0
        nextOutbound = 0
        frameCodec = ClientFrameCodec()
        configLane = null
        clearPendingConfigLocked()
        clearMountQueueLocked()
        clearDeferredPlayLocked()
    }

    // Installs a session's id and both starting sequence numbers. The default frame limit is 30 *
    // 1024 - 1 = 30719 bytes.
    fun acceptSession(
        sessionId: UUID,
        expectedServerSequence: Long,
        nextClientSequence: Long,
        maximumFrameBytes: Int = 30 * 1024 - 1,
    ) {
        // Sequences must fit an unsigned 32-bit value: 4294967295 passes, while -1 or 4294967296
        // throws IllegalArgumentException.
        require(expectedServerSequence in 0..0xffff_ffffL) { "Invalid server sequence" }
        require(nextClientSequence in 0..0xffff_ffffL) { "Invalid client sequence" }
        // The result is discarded, so this call matters only for any exception it raises, which
        // happens before any session state changes.
        ClientFrameContract.maximumPayloadBytes(maximumFrameBytes)
        synchronized(sequenceLock) {
            check(!closed.get()) { "Client channel router is closed" }
            acceptedSessionId = sessionId
            // A fresh peer object per session makes peers from earlier sessions fail the identity
            // check in send.
            sessionPeer = ClientServerPeer()
            expectedInbound = expectedServerSequence
            nextOutbound = nextClientSequence
            frameCodec = ClientFrameCodec(maximumFrameBytes)
        }
    }

    // A no-op when closed or before acceptSession. Otherwise it switches inbound routing from the
    // config lane to dispatch.
    fun onPlayReady(): Unit = synchronized(sequenceLock) {
        if (closed.get() || acceptedSessionId === null) return
        ready.set(true)
        // Drop the config lane so a late config-lane frame can no longer dispatch after the handshake.
        configLane = null
        clearPendingConfigLocked()
        // ready is already true here, so flushed envelopes and new sends share the same play path.
        flushDeferredPlayLocked()
    }

    /**
     * Opens the config lane on [binding]. Sends queued since [beginMountQueue] flush first, in call
     * order, then frames buffered before the lane opened replay in arrival order. Returns whether
     * the lane opened.
     */
    fun openConfigLane(binding: Any, sink: ClientPlayFrameSink): Boolean = reportOpenOutcome(synchronized(sequenceLock) {
        // This returns from openConfigLane directly, so reportOpenOutcome is skipped and nothing
        // is logged or terminated.
        if (closed.get() || acceptedSessionId === null) return false
        // An overflow that happened before opening prevents the lane from being installed;
        // reportOpenOutcome then logs it and terminates the session.
        if (mountQueuePoisoned) {
            clearMountQueueLocked()
            return@synchronized OpenOutcome.MountOverflow
        }
        if (pendingConfigPoisoned) {
            clearPendingConfigLocked()
            return@synchronized OpenOutcome.HandoffOverflow
        }
        // The reassembler's size bound comes from the codec installed by acceptSession.
        val lane = ConfigLane(binding, sink, ConfigChannelReassembler(frameCodec.maxFrameBytes))
        // The lane is published before the flush because each queued closure reads configLane
        // through checkNotNull.
        configLane = lane
        try {
            while (mountQueue.isNotEmpty()) {
                // Each closure calls sendConfig, so queued outbound sends take sequence numbers
                // before any buffered inbound frame is replayed.
                mountQueue.removeFirst()()
                if (configLane !== lane) {
                    // A failure during the flush dropped the lane: stop and clear the tail.
                    clearMountQueueLocked()
                    return false
                }
            }
        } catch (failure: RuntimeException) {
            clearMountQueueLocked()
            clearPendingConfigLocked()
            configLane = null
            return@synchronized OpenOutcome.MountFlushFailure(failure)
        }
        // With mounting false, later config-capable sends go straight to the lane instead of
        // queueing.
        mountQueueBytes = 0
        mounting = false
        // The listener is detached before it is invoked, so it fires at most once, with the time
        // after the flush.
        mountQueueFlushedListener?.also { mountQueueFlushedListener = null }?.invoke(System.nanoTime())
        // Each replayed frame goes through the normal checks, so the buffered frames must continue
        // expectedInbound in order.
        while (pendingConfigFrames.isNotEmpty()) {
            val next = pendingConfigFrames.removeFirst()
            pendingConfigBytes -= next.size
            dispatchConfigurationLocked(lane, next)
            if (configLane !== lane) {
                // Same for the buffered-frame replay.
                clearPendingConfigLocked()
                return false
            }
        }
        OpenOutcome.Opened
    })

    /**
     * Starts queueing config-capable sends until [openConfigLane] opens the lane.
     * [onQueueFlushed] receives System.nanoTime() once the queue has been flushed into the lane.
     */
    fun beginMountQueue(onQueueFlushed: (Long) -> Unit = {}) = synchronized(sequenceLock) {
        // Throws IllegalStateException if a lane is already installed, since queued sends would
        // never be flushed.
        check(configLane === null) { "The config lane is already open" }
        mounting = true
        mountQueueFlushedListener = onQueueFlushed
    }

    // Also clears the poison flag and the listener. It is called on open, failure, terminate,
    // close and configuration restart.
    private fun clearMountQueueLocked() {
        mountQueue.clear()
        mountQueueBytes = 0
        mountQueuePoisoned = false
        mounting = false
        mountQueueFlushedListener = null
    }

    // Runs under sequenceLock from send. It either queues a deferred sendConfig call or throws to
    // the sender.
    private fun enqueueMountSendLocked(key: ChannelKey<*>, body: Binary) {
        // Once poisoned, every mount send fails until clearMountQueueLocked runs.
        if (mountQueuePoisoned) {
            throw RejectedExecutionException(
                "modulo config-lane mount queue has already failed: $MAXIMUM_PENDING_CONFIG_FRAMES frames or $MAXIMUM_PENDING_CONFIG_BYTES bytes",
            )
        }
        // The bound is checked at enqueue time so an oversized body fails its own caller instead
        // of failing the whole flush later.
        if (body.size > key.maximumEncodedBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Channel ${key.id} body ${body.size} exceeds its declared bound",
            )
        }
        // Two bounds apply: 64 entries or 2 MiB in total. For example, with 2,000,000 bytes
        // queued, a 100,000-byte body exceeds 2,097,152 − 2,000,000 = 97,152 and poisons the
        // queue.
        if (
            mountQueue.size >= MAXIMUM_PENDING_CONFIG_FRAMES ||
            body.size > MAXIMUM_PENDING_CONFIG_BYTES - mountQueueBytes
        ) {
            // Everything queued so far is discarded, not just the new send.
            mountQueuePoisoned = true
            mountQueue.clear()
            mountQueueBytes = 0
            throw RejectedExecutionException(
                "modulo config-lane mount queue exceeds $MAXIMUM_PENDING_CONFIG_FRAMES frames or $MAXIMUM_PENDING_CONFIG_BYTES bytes",
            )
        }
        // The closure captures key and body and runs under the lock from openConfigLane.
        mountQueue += {
            // Runs from openConfigLane after the lane has been published.
            val lane = checkNotNull(configLane) { "mount flush without an open lane" }
            sendConfig(lane, key, body)
        }
        mountQueueBytes += body.size
    }

    /**
     * Stops sends on [binding]'s config lane; null stops the current lane whatever its binding.
     * A specific binding only affects the lane it owns. The lane stays installed and still
     * receives frames.
     */
    fun closeConfigLane(binding: Any? = null) {
        // Only outbound sends stop; the lane stays installed for inbound dispatch, and a
        // non-matching binding changes nothing.
        synchronized(sequenceLock) {
            configLane?.let { lane ->
                if (binding === null || lane.binding === binding) lane.sendable = false
            }
        }
    }

    /**
     * Routes a config-lane frame to its registered receiver. Before the lane opens, frames
     * buffer (bounded) for [openConfigLane] to replay. Returns false when the frame was
     * buffered, dropped or failed the lane.
     */
    fun dispatchConfiguration(bytes: ByteArray): Boolean = synchronized(sequenceLock) {
        // A closed router neither buffers nor dispatches.
        if (closed.get()) return false
        val lane = configLane
        // Before the lane opens, frames are buffered or dropped, and false is returned either way.
        if (lane === null) {
            bufferPendingConfigLocked(bytes)
            return false
        }
        dispatchConfigurationLocked(lane, bytes)
    }

    // Applies the same 64-frame and 2 MiB bounds as the mount queue. On overflow it poisons the
    // buffer instead of throwing.
    private fun bufferPendingConfigLocked(bytes: ByteArray) {
        // Once poisoned, new frames are dropped without a trace until openConfigLane reports the
        // overflow.
        if (pendingConfigPoisoned) return
        if (pendingConfigFrames.size >= MAXIMUM_PENDING_CONFIG_FRAMES ||
            bytes.size > MAXIMUM_PENDING_CONFIG_BYTES - pendingConfigBytes
        ) {
            pendingConfigPoisoned = true
            pendingConfigFrames.clear()
            pendingConfigBytes = 0
            return
        }
        // The frame is copied so the caller may reuse its buffer.
        pendingConfigFrames += bytes.copyOf()
        pendingConfigBytes += bytes.size
    }

    private fun clearPendingConfigLocked() {
        pendingConfigFrames.clear()
        pendingConfigBytes = 0
        pendingConfigPoisoned = false
    }


    // Also resumes the play sender by clearing the suspended flag.
    private fun clearDeferredPlayLocked() {
        playSenderSuspended = false
        deferredPlayEnvelopes.clear()
        deferredPlayBytes = 0
    }

    /**
     * Decodes and routes one config-lane frame, failing the lane on any violation. Returns false
     * when the lane failed or was ended by the server.
     */
    private fun dispatchConfigurationLocked(lane: ConfigLane, bytes: ByteArray): Boolean = try {
        // A decode failure is caught below and mapped to BAD_FRAME unless it is a
        // ProtocolException carrying its own code.
        val frame = frameCodec.decode(bytes)
        val sessionId = checkNotNull(acceptedSessionId)
        // Checks wire major, session and stream, then sequence; the first check that fails sets
        // the error code.
        requireConfigLaneFrame(frame, sessionId, expectedInbound)
        // The counter advances only after the frame passes every check, so a rejected frame never
        // consumes a sequence.
        expectedInbound += 1
        when (frame.messageType) {
            ClientMessageType.CHANNEL_MESSAGE -> {
                val part = ConfigChannelCodec.decodeChannelMessagePart(
                    frame.payload,
                    ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                )
                // While parts are still outstanding the reassembler returns null, and the frame
                // counts as accepted.
                val message = lane.reassembler.accept(part) ?: return true
                when (
                    channels.dispatchConfigLane(
                        ChannelId(message.channel.value),
                        message.schemaVersion,
                        message.body,
                        checkNotNull(sessionPeer) { "config dispatch without an accepted session" },
                    )
                ) {
                    ConfigLaneDispatch.DELIVERED -> true
                    // No receiver owns the channel: this fails the lane with an ERROR frame and
                    // terminates the session.
                    ConfigLaneDispatch.UNKNOWN_CHANNEL -> {
                        failConfig(lane, ProtocolErrorCode.UNKNOWN_CHANNEL, "No active receiver owns ${message.channel}", null)
                        false
                    }
                    // The channel exists but has no config lane, so the server sent it on the
                    // wrong lane.
                    ConfigLaneDispatch.PLAY_ONLY_CHANNEL -> {
                        failConfig(lane, ProtocolErrorCode.STATE_VIOLATION, "Channel ${message.channel} declares no config lane", null)
                        false
                    }
                }
            }
            // A server ERROR ends the session without sending an ERROR reply back.
            ClientMessageType.ERROR -> {
                val error = ProfileSyncCodec.decodeError(frame.payload)
                terminate("Server ended the modulo config lane: ${error.diagnostic}")
                false
            }
            else -> throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "${frame.messageType} is not legal on the config lane",
            )
        }
    } catch (failure: RuntimeException) {
        // ChannelBackpressureException maps to BACKPRESSURE and ProtocolException keeps its own
        // code; anything else, including a checkNotNull failure, maps to BAD_FRAME.
        failConfig(
            lane = lane,
            code = when (failure) {
                is ChannelBackpressureException -> ProtocolErrorCode.BACKPRESSURE
                is ProtocolException -> failure.code
                else -> ProtocolErrorCode.BAD_FRAME
            },
            diagnostic = failure.message ?: "config channel delivery failed",
            failure = failure,
        )
        false
    }

    // Handles play-lane frames. It returns true only when a CHANNEL_DATA frame was delivered to a
    // receiver.
    fun dispatch(bytes: ByteArray): Boolean = synchronized(sequenceLock) {
        // Frames arriving before onPlayReady or after close are ignored without failing the
        // session.
        if (closed.get() || !ready.get()) return false
        try {
            val frame = frameCodec.decode(bytes)
            val sessionId = checkNotNull(acceptedSessionId)
            requirePlayFrame(frame, sessionId, expectedInbound)
            expectedInbound += 1
            when (frame.messageType) {
                ClientMessageType.CHANNEL_DATA -> {
                    // The body bound is the smaller of 30533 and the frame's payload limit;
                    // delivery flags other than ALLOWED_DELIVERY_FLAGS are rejected by the codec
                    // call.
                    val envelope = ClientPayloadCodec.decodeChannelEnvelope(
                        frame.payload,
                        minOf(
                            MAXIMUM_PLAY_BODY_BYTES,
                            ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                        ),
                        ALLOWED_DELIVERY_FLAGS,
                    )
                    // The registry's boolean is the return value; false also fails the session as
                    // an unknown channel.
                    channels.dispatch(
                        ChannelId(envelope.channel.value),
                        envelope.schemaVersion,
                        envelope.body,
                        checkNotNull(sessionPeer) { "play dispatch without an accepted session" },
                    ).also { dispatched ->
                        if (!dispatched) failPlay(
                            ProtocolErrorCode.UNKNOWN_CHANNEL,
                            "No active receiver owns ${envelope.channel}",
                            null,
                        )
                    }
                }
                ClientMessageType.ERROR -> {
                    val error = ProfileSyncCodec.decodeError(frame.payload)
                    terminate("Server ended the modulo play session: ${error.diagnostic}")
                    false
                }
                else -> throw IllegalArgumentException("Expected CHANNEL_DATA or ERROR")
            }
        } catch (failure: RuntimeException) {
            // Any other message type throws IllegalArgumentException and therefore maps to
            // BAD_FRAME.
            failPlay(
                code = when (failure) {
                    is ChannelBackpressureException -> ProtocolErrorCode.BACKPRESSURE
                    is ProtocolException -> failure.code
                    else -> ProtocolErrorCode.BAD_FRAME
                },
                diagnostic = failure.message ?: "channel delivery failed",
                failure = failure,
            )
            false
        }
    }

    // Only the first call does anything. The registry is closed after the lock is released.
    override fun close() {
        if (!synchronized(sequenceLock) {
                // compareAndSet makes a second or concurrent close return false here, skipping
                // channels.close.
                if (!closed.compareAndSet(false, true)) return@synchronized false
                ready.set(false)
                acceptedSessionId = null
                sessionPeer = null
                configLane = null
                clearPendingConfigLocked()
                clearMountQueueLocked()
                clearDeferredPlayLocked()
                true
            }) return
        channels.close()
    }

    // Never throws: every failure becomes a failed stage, and success is an already-completed
    // stage.
    private fun send(
        key: ChannelKey<*>,
        body: Binary,
        pinnedPeer: ClientServerPeer? = null,
    ): CompletionStage<Void> =
        try {
            synchronized(sequenceLock) {
                // A send pinned to a stale peer, or sent after terminate cleared sessionPeer, is
                // skipped and still completes normally.
                if (pinnedPeer !== null && pinnedPeer !== sessionPeer) {
                    return@synchronized
                }
                // Config-capable channels use the open config lane, or the mount queue while
                // mounting; everything else goes out as play data.
                val lane = configLane
                when {
                    // Branch order matters: an open, sendable lane wins, then the mount queue, and
                    // only then the play path.
                    lane !== null && lane.sendable && key.configCapable && !closed.get() -> sendConfig(lane, key, body)
                    mounting && key.configCapable && !closed.get() -> enqueueMountSendLocked(key, body)
                    else -> {
                        // Throws IllegalStateException, returned as a failed stage, for example
                        // when a non-config key is sent before onPlayReady.
                        check(ready.get() && !closed.get()) { "Play channels are not ready for the current backend" }
                        val sessionId = checkNotNull(acceptedSessionId) { "No accepted modulo session is available for play" }
                        // The message id is consumed even if the envelope is then deferred or the
                        // send fails.
                        val payload = ClientPayloadCodec.encodeChannelEnvelope(
                            ChannelEnvelope(
                                NamespacedId.parse(key.id.value),
                                key.id.schemaVersion,
                                messageIds.getAndIncrement(),
                                0,
                                body,
                            ),
                            key.maximumBodyBytes(),
                        )
                        // A deferred payload gets no sequence yet; flushDeferredPlayLocked assigns
                        // sequences in deferral order.
                        if (playSenderSuspended) {
                            deferPlayEnvelopeLocked(payload)
                        } else {
                            val frame = frameCodec.encode(
                                ClientFrame(
                                    wireMajor = 0,
                                    messageType = ClientMessageType.CHANNEL_DATA,
                                    flags = 0,
                                    sessionId = sessionId,
                                    streamId = PLAY_STREAM_ID,
                                    sequence = nextOutbound,
                                    payload = payload,
                                ),
                            )
                            sink.send(frame)
                            // Incremented only after sink.send returns, so a throwing sink leaves
                            // the sequence unconsumed.
                            nextOutbound += 1
                        }
                    }
                }
            }
            CompletableFuture.completedFuture(null)
        } catch (failure: Throwable) {
            CompletableFuture.failedFuture(failure)
        }

    // The transport callback runs under the lock, so no play send can interleave with it. The flag
    // is set only when the callback returns true and the router is open.
    fun suspendPlaySequencing(suspendTransport: () -> Boolean): Boolean = synchronized(sequenceLock) {
        val suspended = suspendTransport()
        if (suspended && !closed.get()) playSenderSuspended = true
        suspended
    }

    private fun deferPlayEnvelopeLocked(payload: Binary) {
        // Overflow rejects only this send; unlike the config queues, it does not poison the
        // deferral queue.
        if (deferredPlayEnvelopes.size >= MAXIMUM_DEFERRED_PLAY_FRAMES ||
            payload.size > MAXIMUM_DEFERRED_PLAY_BYTES - deferredPlayBytes
        ) {
            throw RejectedExecutionException(
                "modulo PLAY deferral queue exceeds $MAXIMUM_DEFERRED_PLAY_FRAMES frames or " +
                    "$MAXIMUM_DEFERRED_PLAY_BYTES bytes",
            )
        }
        deferredPlayEnvelopes.addLast(payload)
        deferredPlayBytes += payload.size
    }

    // Resumes the sender first, then encodes each deferred payload with the next outbound
    // sequence, in deferral order.
    private fun flushDeferredPlayLocked() {
        playSenderSuspended = false
        // Without a session nothing can be framed, so the deferred payloads are discarded.
        val sessionId = acceptedSessionId ?: run {
            clearDeferredPlayLocked()
            return
        }
        try {
            while (deferredPlayEnvelopes.isNotEmpty()) {
                val payload = deferredPlayEnvelopes.removeFirst()
                deferredPlayBytes -= payload.size
                val frame = frameCodec.encode(
                    ClientFrame(
                        wireMajor = 0,
                        messageType = ClientMessageType.CHANNEL_DATA,
                        flags = 0,
                        sessionId = sessionId,
                        streamId = PLAY_STREAM_ID,
                        sequence = nextOutbound,
                        payload = payload,
                    ),
                )
                sink.send(frame)
                nextOutbound += 1
            }
        } catch (failure: RuntimeException) {
            // Drop the rest of the queue; the connection is expected to retire.
            clearDeferredPlayLocked()
            warning("modulo PLAY deferral flush failed; the connection is retiring", failure)
        }
    }

    // Splits the body into parts sized by the frame limit minus the channel id's UTF-8 length. All
    // parts share one message id, and each goes out as a CHANNEL_MESSAGE frame with consecutive
    // sequences.
    private fun sendConfig(lane: ConfigLane, key: ChannelKey<*>, body: Binary) {
        val sessionId = checkNotNull(acceptedSessionId) { "No accepted modulo session is available for the config lane" }
        if (body.size > key.maximumEncodedBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Channel ${key.id} body ${body.size} exceeds its declared bound",
            )
        }
        val parts = ConfigChannelCodec.fragment(
            channel = NamespacedId.parse(key.id.value),
            schemaVersion = key.id.schemaVersion,
            messageId = messageIds.getAndIncrement(),
            body = body,
            maxChunkBytes = ClientFrameContract.maximumConfigChunkBytes(
                frameCodec.maxFrameBytes,
                key.id.value.toByteArray(Charsets.UTF_8).size,
            ),
        )
        // If a sink throws mid-loop, earlier parts are already sent and counted, and the exception
        // propagates to the caller.
        for (part in parts) {
            val frame = frameCodec.encode(
                ClientFrame(
                    wireMajor = 0,
                    messageType = ClientMessageType.CHANNEL_MESSAGE,
                    flags = 0,
                    sessionId = sessionId,
                    streamId = CONFIG_STREAM_ID,
                    sequence = nextOutbound,
                    payload = ConfigChannelCodec.encodeChannelMessagePart(
                        part,
                        ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                    ),
                ),
            )
            // Config frames go through the lane's own sink, not the router's play sink.
            lane.sink.send(frame)
            nextOutbound += 1
        }
    }

    // Checks wire major, then session and stream, then sequence; the first mismatch determines the
    // error code.
    private fun requirePlayFrame(frame: ClientFrame, sessionId: UUID, expectedSequence: Long) {
        if (frame.wireMajor != 0) {
            throw ProtocolException(ProtocolErrorCode.TARGET_MISMATCH, "Wrong MOD0 wire major")
        }
        if (frame.sessionId != sessionId || frame.streamId != PLAY_STREAM_ID) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Play frame belongs to another session")
        }
        if (frame.sequence != expectedSequence) {
            throw ProtocolException(
                ProtocolErrorCode.SEQUENCE_VIOLATION,
                "Play frame sequence ${frame.sequence} does not match $expectedSequence",
            )
        }
    }

    // Logs the failure, tries to send one ERROR frame on the play stream, then terminates the
    // session. runCatching discards any failure of that attempt, such as a missing session, so
    // terminate always runs.
    private fun failPlay(code: ProtocolErrorCode, diagnostic: String, failure: Throwable?) {
        warning("Rejected server play channel frame: $diagnostic", failure)
        runCatching {
            synchronized(sequenceLock) {
                val sessionId = checkNotNull(acceptedSessionId)
                val payload = ProfileSyncCodec.encodeError(
                    SyncError(code, retryable = false, diagnostic = fitDiagnostic(diagnostic, code)),
                )
                val frame = frameCodec.encode(
                    ClientFrame(
                        wireMajor = 0,
                        messageType = ClientMessageType.ERROR,
                        flags = 0,
                        sessionId = sessionId,
                        streamId = PLAY_STREAM_ID,
                        sequence = nextOutbound,
                        payload = payload,
                    ),
                )
                sink.send(frame)
                nextOutbound += 1
            }
        }
        // The reason is cut to its first 200 characters.
        terminate("modulo play session failed: ${diagnostic.take(200)}")
    }

    // Config-lane counterpart of requirePlayFrame, checked against CONFIG_STREAM_ID.
    private fun requireConfigLaneFrame(frame: ClientFrame, sessionId: UUID, expectedSequence: Long) {
        if (frame.wireMajor != 0) {
            throw ProtocolException(ProtocolErrorCode.TARGET_MISMATCH, "Wrong MOD0 wire major")
        }
        if (frame.sessionId != sessionId || frame.streamId != CONFIG_STREAM_ID) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Config-lane frame belongs to another session")
        }
        if (frame.sequence != expectedSequence) {
            throw ProtocolException(
                ProtocolErrorCode.SEQUENCE_VIOLATION,
                "Config-lane frame sequence ${frame.sequence} does not match $expectedSequence",
            )
        }
    }

    // Same as failPlay, but the ERROR frame goes through the lane's sink on the config stream.
    private fun failConfig(lane: ConfigLane, code: ProtocolErrorCode, diagnostic: String, failure: Throwable?) {
        warning("Rejected server config-lane frame: $diagnostic", failure)
        runCatching {
            synchronized(sequenceLock) {
                val sessionId = checkNotNull(acceptedSessionId)
                val payload = ProfileSyncCodec.encodeError(
                    SyncError(code, retryable = false, diagnostic = fitDiagnostic(diagnostic, code)),
                )
                val frame = frameCodec.encode(
                    ClientFrame(
                        wireMajor = 0,
                        messageType = ClientMessageType.ERROR,
                        flags = 0,
                        sessionId = sessionId,
                        streamId = CONFIG_STREAM_ID,
                        sequence = nextOutbound,
                        payload = payload,
                    ),
                )
                lane.sink.send(frame)
                nextOutbound += 1
            }
        }
        terminate("modulo config lane failed: ${diagnostic.take(200)}")
    }

    // Clears the session, lanes and queues but not closed, so a later acceptSession can start
    // again. disconnect runs outside the lock, and its failures are ignored.
    private fun terminate(reason: String) {
        synchronized(sequenceLock) {
            ready.set(false)
            acceptedSessionId = null
            sessionPeer = null
            configLane = null
            clearPendingConfigLocked()
            clearMountQueueLocked()
            clearDeferredPlayLocked()
        }
        runCatching { disconnect.disconnect(reason) }
    }

    // Takes the smallest of the key's declared bound, 30533, and the frame-derived bound for this
    // channel id's byte length.
    private fun ChannelKey<*>.maximumBodyBytes(): Int = minOf(
        maximumEncodedBytes,
        MAXIMUM_PLAY_BODY_BYTES,
        ClientFrameContract.maximumChannelBodyBytes(
            frameCodec.maxFrameBytes,
            id.value.toByteArray(Charsets.UTF_8).size,
        ),
    )

    private fun fitDiagnostic(value: String, code: ProtocolErrorCode): String {
        // Fixed byte count besides the text. For code name BAD_FRAME (9 characters) it is 2 + 9 +
        // 1 + 2 = 14.
        val fixedBytes = 2 + code.name.length + 1 + 2
        // With the default 30719-byte frames and BAD_FRAME, this gives 30719 − 40 − 14 = 30665.
        val maximum = frameCodec.maxFrameBytes - 40 - fixedBytes
        // Passes 512 and the computed byte budget to the truncation; an empty result falls back to
        // a fixed text.
        return Utf8Text.truncate(value, 512, maximum).ifEmpty { "play session failed" }
    }

    // Returns true only for Opened; every other outcome logs a warning and terminates the session.
    private fun reportOpenOutcome(outcome: OpenOutcome): Boolean {
        when (outcome) {
            OpenOutcome.Opened -> Unit
            OpenOutcome.HandoffOverflow -> {
                warning("Config-lane frames overflowed the activation handoff buffer", null)
                terminate("modulo config lane failed: activation handoff buffer overflowed")
            }
            OpenOutcome.MountOverflow -> {
                warning("Config-lane sends overflowed the mount queue", null)
                terminate("modulo config lane failed: mount queue overflow")
            }
            is OpenOutcome.MountFlushFailure -> {
                warning("Config-lane mount queue flush failed", outcome.failure)
                terminate("modulo config lane failed: mount queue flush: ${outcome.failure.message}")
            }
        }
        return outcome == OpenOutcome.Opened
    }

    // The result of the locked part of openConfigLane, reported after the lock block has finished.
    private sealed interface OpenOutcome {
        object Opened : OpenOutcome

        object HandoffOverflow : OpenOutcome

        object MountOverflow : OpenOutcome

        /**
         * Carries the exception a queued closure threw, for the warning and the disconnect reason.
         */
        class MountFlushFailure(val failure: RuntimeException) : OpenOutcome
    }

    companion object {
        /**
         * Both lanes use stream id 0, so the stream id cannot tell them apart; the entry point
         * that received the frame decides the lane.
         */
        const val PLAY_STREAM_ID = 0L
        const val CONFIG_STREAM_ID = 0L
        const val ALLOWED_DELIVERY_FLAGS = 0
        const val MAXIMUM_PLAY_BODY_BYTES = 30533
        /**
         * Bounds the mount queue and the pre-open frame buffer alike: 64 entries and 2,097,152
         * bytes each.
         */
        const val MAXIMUM_PENDING_CONFIG_FRAMES = 64
        const val MAXIMUM_PENDING_CONFIG_BYTES = 2 * 1024 * 1024
        /**
         * Bounds the play deferral queue: 64 payloads and 2,097,152 bytes.
         */
        const val MAXIMUM_DEFERRED_PLAY_FRAMES = 64
        const val MAXIMUM_DEFERRED_PLAY_BYTES = 2 * 1024 * 1024
    }
}
