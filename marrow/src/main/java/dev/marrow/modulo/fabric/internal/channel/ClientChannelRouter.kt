/*
 * Routes modulo channel traffic between client code and the server through two phases: a
 * configuration lane bound to one sink during configuration, and a play stream once play is ready.
 * acceptSession fixes the session id, both sequence counters and the frame size. Inbound frames
 * then pass through dispatchConfiguration, dispatchConfigurationHandoff or dispatch, which decode
 * the frame, check its session, stream and sequence, and hand bodies to the core's channel
 * registry. send picks the open config lane, the mount queue or the play stream, in that order.
 * All mutable session state is guarded by sequenceLock, and each outbound frame takes the current
 * nextOutbound. A rejected inbound frame makes the router try to send an ERROR frame, then clear
 * its session state and call disconnect.
 */
package dev.marrow.modulo.fabric.internal.channel

import dev.marrow.modulo.common.ChannelBackpressureException
import dev.marrow.modulo.common.ChannelId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.kernel.channel.ConfigLaneDispatch
import dev.marrow.modulo.kernel.channel.ScopedChannelRegistry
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
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * Hands itself to the core at construction. Closing is final: close sets closed for good,
 * acceptSession refuses a closed router, and no method clears the flag.
 */
internal class ClientChannelRouter(
    private val core: ClientChannelCore,
    private val sink: ClientPlayFrameSink,
    private val warning: (String, Throwable?) -> Unit,
    private val disconnect: ClientPlayDisconnect = ClientPlayDisconnect {},
) : Registration {
    // Read through the core on each use, so the registry is never cached here.
    private val channels: ScopedChannelRegistry get() = core.channels
    // closed is set once by close. ready is true only between onPlayReady and the next reset,
    // terminate or close.
    private val closed = AtomicBoolean()
    private val ready = AtomicBoolean()
    // A single counter feeds the ids of play envelopes and of config messages alike. No reset
    // clears it, so ids keep rising across sessions.
    private val messageIds = AtomicLong()
    // Counts play frames that passed every check but that the registry did not deliver. It is only
    // ever incremented.
    private val droppedFrames = AtomicLong()
    // Volatile and replaced whole rather than changed in place, so receives can read it without
    // taking the lock.
    @Volatile private var received: Set<ChannelId> = emptySet()
    // Guards every mutable field below except received. Each method that ends in a ...Locked name
    // expects the caller to hold this lock already.
    private val sequenceLock = Any()
    private var acceptedSessionId: UUID? = null
    private var sessionPeer: ClientServerPeer? = null
    // expectedInbound is the sequence the next server frame must carry, and nextOutbound is the
    // sequence of the next client frame. Each is raised by one per accepted or sent frame.
    private var expectedInbound = 0L
    private var nextOutbound = 0L
    // A reset puts back a codec of default size, and acceptSession replaces it with one sized to
    // the negotiated frame limit.
    private var frameCodec: ClientFrameCodec = ClientFrameCodec()
    private var configLane: ConfigLane? = null
    // Inbound config frames that arrive before any lane exists. They are copied on entry, so later
    // writes to the caller's array cannot change a queued frame.
    private val pendingConfigFrames = ArrayDeque<ByteArray>()
    // Config-capable sends made while mounting wait here until openConfigLane runs them in their
    // original order.
    private val mountQueue = ArrayDeque<() -> Unit>()
    private var mounting = false
    // A one-shot listener. It is cleared before it runs and is given the System.nanoTime reading
    // taken when the mount queue drained.
    private var mountQueueFlushedListener: ((Long) -> Unit)? = null
    // Play envelopes are held here already encoded but without a frame sequence. Sequences are
    // assigned only when they are flushed, so the wire order matches the order of the sends.
    private val deferredPlayEnvelopes = ArrayDeque<Binary>()
    private var playSenderSuspended = false

    init { core.attach(this) }

    // True only for channels named in the last acceptSession. Before acceptance, and after close,
    // the set is empty.
    public fun receives(channel: ChannelId): Boolean = channel in received

    // Clears all session state except closed, messageIds and droppedFrames. It does not check
    // closed, and it shrinks the codec back to its default frame size.
    public fun onConfigurationStarted() {
        synchronized(sequenceLock) {
            ready.set(false)
            acceptedSessionId = null
            sessionPeer = null
            received = emptySet()
            expectedInbound = 0L
            nextOutbound = 0L
            frameCodec = ClientFrameCodec()
            configLane = null
            clearPendingConfigLocked()
            clearMountQueueLocked()
            clearDeferredPlayLocked()
        }
    }

    // Validates all the limits before the lock is taken, so a bad argument throws and leaves the
    // earlier session state untouched. ready is left as it was.
    public fun acceptSession(
        sessionId: UUID,
        expectedServerSequence: Long,
        nextClientSequence: Long,
        maximumFrameBytes: Int = 30_719,
        receivedChannels: List<NamespacedId> = emptyList(),
    ) {
        // Both sequences must fit in an unsigned 32-bit value. For example, 4294967296 fails here
        // with IllegalArgumentException.
        require(expectedServerSequence in 0L..0xFFFF_FFFFL) { "Invalid server sequence" }
        require(nextClientSequence in 0L..0xFFFF_FFFFL) { "Invalid client sequence" }
        ClientFrameContract.maximumPayloadBytes(maximumFrameBytes)
        synchronized(sequenceLock) {
            check(!closed.get()) { "Client channel router is closed" }
            acceptedSessionId = sessionId
            // A new peer object on each acceptance makes sends pinned to an older peer fail the
            // identity check in send, so they are dropped.
            sessionPeer = ClientServerPeer(this)
            // Duplicate names collapse into one ChannelId in the set.
            received = receivedChannels.mapTo(HashSet()) { ChannelId(it.value) }
            expectedInbound = expectedServerSequence
            nextOutbound = nextClientSequence
            frameCodec = ClientFrameCodec(maximumFrameBytes)
        }
    }

    // Ignored when the router is closed or has no session. Otherwise the config lane and any
    // unread config frames are dropped, and play envelopes deferred during suspension go out in
    // order.
    public fun onPlayReady() {
        synchronized(sequenceLock) {
            if (closed.get() || acceptedSessionId == null) return
            ready.set(true)
            configLane = null
            clearPendingConfigLocked()
            flushDeferredPlayLocked()
        }
    }

    // Creates the lane, runs the queued mount sends through it, notifies the mount listener, and
    // then replays inbound config frames that arrived early. It returns false if any step cleared
    // or replaced the lane, or if a mount send threw. In that last case the router terminates
    // after the lock is released.
    public fun openConfigLane(
        binding: Any,
        sink: ClientPlayFrameSink,
    ): Boolean {
        val outcome: OpenOutcome = synchronized(sequenceLock) {
            if (closed.get() || acceptedSessionId == null) return false
            // The reassembler is owned by this lane, so a partly received message is dropped
            // together with the lane.
            val lane = ConfigLane(binding, sink, ConfigChannelReassembler(frameCodec.maxFrameBytes, ChannelKey.MAXIMUM_CONFIG_MESSAGE_BYTES))
            configLane = lane
            var flushFailure: RuntimeException? = null
            while (mountQueue.isNotEmpty()) {
                val deferredSend = mountQueue.removeFirst()
                try {
                    deferredSend()
                } catch (failure: RuntimeException) {
                    flushFailure = failure
                    break
                }
                // A step that terminates or reopens changes configLane. The identity check catches
                // that and stops the flush before stale sends go through the wrong lane.
                if (configLane !== lane) {
                    clearMountQueueLocked()
                    return false
                }
            }
            if (flushFailure != null) {
                clearMountQueueLocked()
                clearPendingConfigLocked()
                configLane = null
                return@synchronized OpenOutcome.MountFlushFailure(flushFailure)
            }
            // Mounting ends only after every queued send succeeded. The failure branch above
            // clears it through clearMountQueueLocked instead.
            mounting = false
            mountQueueFlushedListener?.let { listener ->
                mountQueueFlushedListener = null
                listener(System.nanoTime())
            }
            while (pendingConfigFrames.isNotEmpty()) {
                val frame = pendingConfigFrames.removeFirst()
                // The result is ignored. A rejected frame shows up instead as the lane being
                // cleared, because failConfig and a server ERROR both terminate.
                dispatchConfigurationLocked(lane, frame)
                if (configLane !== lane) {
                    clearPendingConfigLocked()
                    return false
                }
            }
            OpenOutcome.Opened
        }
        // Runs after the synchronized block, so that terminate's disconnect callback is not called
        // while this method holds sequenceLock.
        reportOpenOutcome(outcome)
        return outcome == OpenOutcome.Opened
    }

    // Must come before the lane opens. From then until openConfigLane flushes, config-capable
    // sends are queued instead of being sent. Calling it again replaces the listener.
    public fun beginMountQueue(onQueueFlushed: (Long) -> Unit = {}) {
        synchronized(sequenceLock) {
            check(configLane == null) { "The config lane is already open" }
            mounting = true
            mountQueueFlushedListener = onQueueFlushed
        }
    }

    private fun clearMountQueueLocked() {
        mountQueue.clear()
        mounting = false
        mountQueueFlushedListener = null
    }

    // The size bound is checked at enqueue time, so an oversized body fails its own send at once
    // rather than failing the later flush. The queued closure reads configLane only when the flush
    // runs it.
    private fun enqueueMountSendLocked(key: ChannelKey<*>, body: Binary) {
        if (body.size > key.maximumEncodedBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Channel ${key.id} body ${body.size} exceeds its declared bound",
            )
        }
        mountQueue.addLast {
            val lane = configLane
                ?: throw IllegalStateException("mount flush without an open lane")
            sendConfig(lane, key, body)
        }
    }

    // Does not remove the lane. It only stops outbound config use, so later config-capable sends
    // fall through to the play path, which needs ready. Inbound config frames are still
    // dispatched. A null binding matches any lane; otherwise the match is by identity.
    public fun closeConfigLane(binding: Any? = null) {
        synchronized(sequenceLock) {
            val lane = configLane ?: return
            if (binding == null || lane.binding === binding) lane.sendable = false
        }
    }

    // Returns false both when the frame is queued for a lane that is not open yet and when the
    // lane rejects it.
    public fun dispatchConfiguration(bytes: ByteArray): Boolean {
        synchronized(sequenceLock) {
            if (closed.get()) return false
            val lane = configLane
                ?: run {
                    pendingConfigFrames.addLast(bytes.copyOf())
                    return false
                }
            return dispatchConfigurationLocked(lane, bytes)
        }
    }

    // Unlike dispatchConfiguration, failures here throw to the caller. Only the CHANNEL_MESSAGE
    // branch passes through failConfig, and it then throws IllegalStateException as well.
    internal fun dispatchConfigurationHandoff(payload: Binary) {
        synchronized(sequenceLock) {
            check(!closed.get() && !ready.get()) { "Configuration handoff is no longer open" }
            val frame = frameCodec.decode(payload)
            ClientFrameContract.requireConfigurationFrame(frame)
            // Throws IllegalStateException when no session has been accepted.
            val sessionId = checkNotNull(acceptedSessionId)
            requireConfigLaneFrame(frame, sessionId, expectedInbound)
            when (frame.messageType) {
                ClientMessageType.KEEPALIVE -> {
                    if (frame.payload.size != 0) {
                        throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "KEEPALIVE payload must be empty")
                    }
                    // KEEPALIVE only advances the inbound sequence. The advance is refused at the
                    // unsigned 32-bit maximum, so the counter cannot leave the range set by
                    // acceptSession.
                    if (expectedInbound == 0xFFFF_FFFFL) {
                        throw ProtocolException(ProtocolErrorCode.SEQUENCE_VIOLATION, "Configuration sequence exhausted")
                    }
                    expectedInbound += 1L
                }
                ClientMessageType.CHANNEL_MESSAGE -> {
                    val lane = configLane
                        ?: throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Authority has no configuration channel lane")
                    // The raw payload is decoded again inside dispatchConfigurationLocked. There
                    // the same sequence check runs, and that call advances expectedInbound.
                    check(dispatchConfigurationLocked(lane, payload.toByteArray())) { "Configuration lane rejected the activation handoff" }
                }
                ClientMessageType.ERROR,
                ClientMessageType.CANCEL -> throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Authority ended the configuration session")
                else -> throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "${frame.messageType} is not legal after activation")
            }
        }
    }

    private fun clearPendingConfigLocked() {
        pendingConfigFrames.clear()
    }

    private fun clearDeferredPlayLocked() {
        playSenderSuspended = false
        deferredPlayEnvelopes.clear()
    }

    // Returns true when a part is accepted, including a part that does not yet complete a message
    // and a message for an unknown channel. Returns false after a server ERROR or any rejection,
    // and each of those has already terminated the router.
    private fun dispatchConfigurationLocked(lane: ConfigLane, bytes: ByteArray): Boolean {
        return try {
            val frame = frameCodec.decode(bytes)
            val sessionId = checkNotNull(acceptedSessionId)
            requireConfigLaneFrame(frame, sessionId, expectedInbound)
            // Advanced as soon as the header checks pass, so even a frame rejected later by type
            // or content has taken its sequence number.
            expectedInbound += 1L
            when (frame.messageType) {
                ClientMessageType.CHANNEL_MESSAGE -> {
                    val message = ConfigChannelCodec.decodeChannelMessagePart(
                        frame.payload,
                        ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                    ).let(lane.reassembler::accept) ?: return true
                    when (channels.dispatchConfigLane(
                        ChannelId(message.channel.value),
                        message.body,
                        checkNotNull(sessionPeer) { "config dispatch without an accepted session" },
                    )) {
                        ConfigLaneDispatch.DELIVERED -> true
                        // An unknown channel is skipped, and the lane keeps flowing.
                        ConfigLaneDispatch.UNKNOWN_CHANNEL -> true
                        ConfigLaneDispatch.PLAY_ONLY_CHANNEL -> {
                            failConfig(
                                lane,
                                ProtocolErrorCode.STATE_VIOLATION,
                                "Channel ${message.channel} declares no config lane",
                                null,
                            )
                            false
                        }
                    }
                }
                ClientMessageType.ERROR -> {
                    val error = ProfileSyncCodec.decodeError(frame.payload)
                    terminate("Server ended the modulo config lane: ${error.diagnostic}")
                    false
                }
                else -> throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "${frame.messageType} is not legal on the config lane")
            }
        } catch (failure: RuntimeException) {
            // Maps the failure to a wire code: backpressure becomes BACKPRESSURE, a
            // ProtocolException keeps its own code, and anything else is reported as BAD_FRAME.
            val code = when (failure) {
                is ChannelBackpressureException -> ProtocolErrorCode.BACKPRESSURE
                is ProtocolException -> failure.code
                else -> ProtocolErrorCode.BAD_FRAME
            }
            val diagnostic = failure.message ?: "config channel delivery failed"
            failConfig(lane, code, diagnostic, failure)
            false
        }
    }

    // Returns false before play is ready, without reading the frame. A CHANNEL_DATA frame returns
    // true even when no handler took it; that case only adds to droppedFrames.
    public fun dispatch(bytes: ByteArray): Boolean {
        synchronized(sequenceLock) {
            if (closed.get() || !ready.get()) return false
            return try {
                val frame = frameCodec.decode(bytes)
                val sessionId = checkNotNull(acceptedSessionId)
                requirePlayFrame(frame, sessionId, expectedInbound)
                expectedInbound += 1L
                when (frame.messageType) {
                    ClientMessageType.ERROR -> {
                        val error = ProfileSyncCodec.decodeError(frame.payload)
                        terminate("Server ended the modulo play session: ${error.diagnostic}")
                        false
                    }
                    ClientMessageType.CHANNEL_DATA -> {
                        // The body limit is the smaller of MAXIMUM_PLAY_BODY_BYTES and the payload
                        // room left by the negotiated frame size.
                        val envelope = ClientPayloadCodec.decodeChannelEnvelope(
                            frame.payload,
                            min(
                                MAXIMUM_PLAY_BODY_BYTES,
                                ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                            ),
                            ALLOWED_DELIVERY_FLAGS,
                        )
                        val delivered = channels.dispatch(
                            ChannelId(envelope.channel.value),
                            envelope.body,
                            checkNotNull(sessionPeer) { "play dispatch without an accepted session" },
                        )
                        if (!delivered) droppedFrames.incrementAndGet()
                        true
                    }
                    else -> throw IllegalArgumentException("Expected CHANNEL_DATA or ERROR")
                }
            } catch (failure: RuntimeException) {
                val code = when (failure) {
                    is ChannelBackpressureException -> ProtocolErrorCode.BACKPRESSURE
                    is ProtocolException -> failure.code
                    else -> ProtocolErrorCode.BAD_FRAME
                }
                val diagnostic = failure.message ?: "channel delivery failed"
                failPlay(code, diagnostic, failure)
                false
            }
        }
    }

    // Idempotent through getAndSet: only the first call clears state and empties received. Unlike
    // terminate, it never calls disconnect.
    override fun close() {
        val retire = synchronized(sequenceLock) {
            if (closed.getAndSet(true)) return@synchronized false
            ready.set(false)
            acceptedSessionId = null
            sessionPeer = null
            configLane = null
            clearPendingConfigLocked()
            clearMountQueueLocked()
            clearDeferredPlayLocked()
            true
        }
        if (retire) received = emptySet()
    }

    // Never throws. Every failure becomes a failed stage. A send dropped because its pinned peer
    // is stale still completes normally.
    internal fun send(
        key: ChannelKey<*>,
        body: Binary,
        pinnedPeer: ClientServerPeer? = null,
    ): CompletionStage<Void?> {
        return try {
            synchronized(sequenceLock) {
                // A send through a pinned peer that is no longer the session
                // peer is dropped; a null pin addresses the active session.
                if (pinnedPeer != null && pinnedPeer !== sessionPeer) return@synchronized
                val lane = configLane
                when {
                    // A config-capable send rides the open config lane.
                    lane != null && lane.sendable && key.configCapable && !closed.get() ->
                        sendConfig(lane, key, body)
                    // While mounting, config-capable sends are queued in order.
                    mounting && key.configCapable && !closed.get() -> enqueueMountSendLocked(key, body)
                    else -> {
                        check(ready.get() && !closed.get()) { "Play channels are not ready for the current backend" }
                        val sessionId = checkNotNull(acceptedSessionId) { "No accepted modulo session is available for play" }
                        // maximumBody caps the encoded envelope body for this channel.
                        val maximumBody = maximumBodyBytes(key)
                        val payload = ClientPayloadCodec.encodeChannelEnvelope(
                            ChannelEnvelope(NamespacedId.parse(key.id.value), messageIds.getAndIncrement(), 0, body),
                            maximumBody,
                        )
                        // While suspended, the envelope is encoded and queued now, with its
                        // message id already taken. Its frame sequence is assigned later by
                        // flushDeferredPlayLocked.
                        if (playSenderSuspended) {
                            deferredPlayEnvelopes.addLast(payload)
                        } else {
                            sink.send(frameCodec.encode(ClientFrame(
                                wireMajor = 0,
                                messageType = ClientMessageType.CHANNEL_DATA,
                                flags = ALLOWED_DELIVERY_FLAGS,
                                sessionId = sessionId,
                                streamId = PLAY_STREAM_ID,
                                sequence = nextOutbound,
                                payload = payload,
                            )))
                            nextOutbound += 1L
                        }
                    }
                }
            }
            CompletableFuture.completedFuture(null)
        } catch (failure: Throwable) {
            CompletableFuture.failedFuture(failure)
        }
    }

    /**
     * Runs the transport suspension under the sequencing lock; when it succeeds
     * on an open router, later play sends are deferred.
     */
    public fun suspendPlaySequencing(suspendTransport: () -> Boolean): Boolean = synchronized(sequenceLock) {
        // Because the transport suspension runs under the lock, no send can slip in between the
        // transport being suspended and the flag being set. Only onPlayReady's flush or a reset
        // clears the flag.
        suspendTransport().also { suspended ->
            if (suspended && !closed.get()) playSenderSuspended = true
        }
    }

    // Sends each deferred payload in order, each with the next outbound sequence. If the sink
    // throws, the remaining payloads are discarded and only a warning is raised; the router itself
    // is not terminated here.
    private fun flushDeferredPlayLocked() {
        playSenderSuspended = false
        val sessionId = acceptedSessionId
        if (sessionId == null) {
            clearDeferredPlayLocked()
            return
        }
        try {
            while (deferredPlayEnvelopes.isNotEmpty()) {
                val payload = deferredPlayEnvelopes.removeFirst()
                sink.send(frameCodec.encode(ClientFrame(
                    wireMajor = 0,
                    messageType = ClientMessageType.CHANNEL_DATA,
                    flags = ALLOWED_DELIVERY_FLAGS,
                    sessionId = sessionId,
                    streamId = PLAY_STREAM_ID,
                    sequence = nextOutbound,
                    payload = payload,
                )))
                nextOutbound += 1L
            }
        } catch (failure: RuntimeException) {
            clearDeferredPlayLocked()
            warning("modulo PLAY deferral flush failed; the connection is retiring", failure)
        }
    }

    // Splits the body into parts sized to fit one frame, after room is left for the channel id's
    // UTF-8 bytes. All parts share one message id, and each part takes its own sequence. For
    // example, three parts with nextOutbound at 7 go out as 7, 8 and 9, leaving nextOutbound at
    // 10.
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
            messageId = messageIds.getAndIncrement(),
            body = body,
            maximumChunkBytes = ClientFrameContract.maximumConfigChunkBytes(
                frameCodec.maxFrameBytes,
                key.id.value.toByteArray(Charsets.UTF_8).size,
            ),
            maximumMessageBytes = ChannelKey.MAXIMUM_CONFIG_MESSAGE_BYTES,
        )
        for (part in parts) {
            lane.sink.send(frameCodec.encode(ClientFrame(
                wireMajor = 0,
                messageType = ClientMessageType.CHANNEL_MESSAGE,
                flags = ALLOWED_DELIVERY_FLAGS,
                sessionId = sessionId,
                streamId = CONFIG_STREAM_ID,
                sequence = nextOutbound,
                payload = ConfigChannelCodec.encodeChannelMessagePart(
                    part,
                    ClientFrameContract.maximumPayloadBytes(frameCodec.maxFrameBytes),
                ),
            )))
            nextOutbound += 1L
        }
    }

    // The checks run in a fixed order (wire major, then session and stream, then sequence), so the
    // first mismatch decides the error code.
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

    // Sending the ERROR frame is best effort: any failure, including a missing session, is
    // swallowed. terminate runs either way, with the diagnostic cut to 200 characters.
    private fun failPlay(code: ProtocolErrorCode, diagnostic: String, failure: Throwable) {
        warning("Rejected server play channel frame: $diagnostic", failure)
        try {
            synchronized(sequenceLock) {
                val sessionId = checkNotNull(acceptedSessionId)
                sink.send(frameCodec.encode(ClientFrame(
                    wireMajor = 0,
                    messageType = ClientMessageType.ERROR,
                    flags = ALLOWED_DELIVERY_FLAGS,
                    sessionId = sessionId,
                    streamId = PLAY_STREAM_ID,
                    sequence = nextOutbound,
                    payload = ProfileSyncCodec.encodeError(
                        SyncError(code, false, fitDiagnostic(diagnostic, code)),
                    ),
                )))
                nextOutbound += 1L
            }
        } catch (ignored: Throwable) {}
        terminate("modulo play session failed: ${diagnostic.take(200)}")
    }

    // Same checks as requirePlayFrame, but the stream must be CONFIG_STREAM_ID.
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

    // Mirrors failPlay, but the ERROR frame goes through the lane's own sink on the config stream.
    private fun failConfig(
        lane: ConfigLane,
        code: ProtocolErrorCode,
        diagnostic: String,
        failure: Throwable?,
    ) {
        warning("Rejected server config-lane frame: $diagnostic", failure)
        try {
            synchronized(sequenceLock) {
                val sessionId = checkNotNull(acceptedSessionId)
                lane.sink.send(frameCodec.encode(ClientFrame(
                    wireMajor = 0,
                    messageType = ClientMessageType.ERROR,
                    flags = ALLOWED_DELIVERY_FLAGS,
                    sessionId = sessionId,
                    streamId = CONFIG_STREAM_ID,
                    sequence = nextOutbound,
                    payload = ProfileSyncCodec.encodeError(
                        SyncError(code, false, fitDiagnostic(diagnostic, code)),
                    ),
                )))
                nextOutbound += 1L
            }
        } catch (ignored: Throwable) {}
        terminate("modulo config lane failed: ${diagnostic.take(200)}")
    }

    // Clears the session state but leaves closed unset, so a later acceptSession can start a fresh
    // session. Any exception from disconnect is swallowed.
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
        try { disconnect.disconnect(reason) } catch (ignored: Throwable) {}
    }

    // The smallest of three limits: the channel's own bound, MAXIMUM_PLAY_BODY_BYTES, and the body
    // room left in a frame after the channel id. For example, a key bound of 1024 wins whenever
    // both other limits are larger.
    private fun maximumBodyBytes(key: ChannelKey<*>): Int {
        return min(
            key.maximumEncodedBytes,
            min(
                MAXIMUM_PLAY_BODY_BYTES,
                ClientFrameContract.maximumChannelBodyBytes(
                    frameCodec.maxFrameBytes,
                    key.id.value.toByteArray(Charsets.UTF_8).size,
                ),
            ),
        )
    }

    // Fits the diagnostic into the room an ERROR frame leaves. If the result would be empty, fixed
    // fallback text is used instead.
    private fun fitDiagnostic(value: String, code: ProtocolErrorCode): String {
        // Fixed overhead of the error payload around the diagnostic text.
        val errorPayloadBytes = 2 + code.name.length + 1 + 2
        // For BAD_FRAME, whose name has 9 characters, the overhead is 2 + 9 + 1 + 2 = 14, so
        // maximum is maxFrameBytes − 40 − 14.
        val maximum = frameCodec.maxFrameBytes - 40 - errorPayloadBytes
        return Utf8Text.truncate(value, 512, maximum).ifEmpty { "play session failed" }
    }

    // Carries a mount-flush failure out of the locked block, so it can be reported and acted on
    // after the lock is released.
    private sealed interface OpenOutcome {
        data object Opened : OpenOutcome
        class MountFlushFailure(val failure: Throwable) : OpenOutcome
    }

    // binding is compared by identity in closeConfigLane. sendable affects only outbound use and
    // starts true when the lane opens.
    private class ConfigLane(
        val binding: Any,
        val sink: ClientPlayFrameSink,
        val reassembler: ConfigChannelReassembler,
    ) {
        var sendable: Boolean = true
    }

    // A mount-flush failure is logged with its cause and then terminates the router.
    private fun reportOpenOutcome(outcome: OpenOutcome) {
        when (outcome) {
            OpenOutcome.Opened -> Unit
            // A queue flush that throws is connection-fatal.
            is OpenOutcome.MountFlushFailure -> {
                warning("Config-lane mount queue flush failed", outcome.failure)
                terminate("modulo config lane failed: mount queue flush: ${outcome.failure.message}")
            }
        }
    }

    public companion object {
        public const val PLAY_STREAM_ID: Long = 0L
        /** The config lane's stream id. */
        public const val CONFIG_STREAM_ID: Long = 0L
        /**
         * Put on every outbound frame, and also the only flag set decodeChannelEnvelope accepts
         * for inbound play data.
         */
        public const val ALLOWED_DELIVERY_FLAGS: Int = 0
        /**
         * Upper bound on play bodies, applied both to inbound envelopes and to outbound sends,
         * together with the limit derived from the frame size.
         */
        public const val MAXIMUM_PLAY_BODY_BYTES: Int = 30_535
    }
}
