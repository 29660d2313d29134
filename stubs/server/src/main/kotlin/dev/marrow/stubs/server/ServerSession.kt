// Stand-in: one player's connection to the modulo server stand-in: status, login, configuration (the modulo
// authority through the project's AuthorityProtocolReducer) and play (channel frames and live-lane pushes).
package dev.marrow.stubs.server

import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.Codecs
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.client.ChannelEnvelope
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.ClientPayloadCodec
import dev.marrow.modulo.protocol.client.ConfigChannelCodec
import dev.marrow.modulo.protocol.client.ConfigChannelReassembler
import dev.marrow.modulo.protocol.client.HelloRequest
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.modulo.protocol.internal.configuration.AuthorityCommand
import dev.marrow.modulo.protocol.internal.configuration.AuthorityEvent
import dev.marrow.modulo.protocol.internal.configuration.AuthorityProtocolReducer
import dev.marrow.modulo.protocol.internal.configuration.AuthoritySetup
import dev.marrow.modulo.protocol.internal.configuration.AuthorityState
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.modulo.protocol.live.LiveLane
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.security.SecureRandom
import java.util.ArrayDeque
import java.util.Optional
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.fabricmc.fabric.impl.networking.RegistrationPayload
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.SimplePacket
import net.minecraft.network.protocol.common.CustomPayloadPacket
import net.minecraft.network.protocol.common.custom.DiscardedPayload
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket
import net.minecraft.network.protocol.status.ServerStatus
import net.minecraft.resources.Identifier

/** The example slice's channel and live surface (stubs/example-slice). */
internal val ECHO_CHANNEL: NamespacedId = NamespacedId.parse("demo:echo")
internal val SIGN_SURFACE = ContentKey("demo:sign")

internal class ServerSession(private val server: ModuloServer, private val socket: Socket) {
    private class Incoming(val name: String, val buffer: FriendlyByteBuf)
    private class Closed(val reason: String)
    private class Effect(val authority: Authority, val event: AuthorityEvent)

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val queue = LinkedBlockingQueue<Any>()
    /** Effect results go before the next inbound frame, as in the client engine's mailbox. */
    private val effects = ArrayDeque<Effect>()
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread.ofPlatform().daemon().unstarted(it) }
    private val codec = ClientFrameCodec()
    @Volatile private var phase = "handshake"
    @Volatile private var player = "?"
    private val proxy = Authority("proxy", Identifier.parse("modulo:proxy"), server.content.proxyOffer)
    private val backend = Authority("server", Identifier.parse("modulo:server"), server.content.serverOffer)
    private val authorities = listOf(proxy, backend)
    private var started = false
    private var awaitingConfigEcho = false
    private var greetedInPlay = false
    private var messageIds = 1L
    private var nextReadAt = 0L

    fun describe(): String = "$player ${socket.remoteSocketAddress} $phase"

    fun run() {
        try {
            val intention = read()
            require(intention.name == "intention") { "expected intention, got ${intention.name}" }
            val next = intention.buffer.readUtf().substringAfterLast(':')
            if (next == "status") status() else login()
        } catch (_: IOException) {
            // the client went away
        } catch (failure: RuntimeException) {
            log("connection ${socket.remoteSocketAddress} failed: $failure")
        } finally {
            close(null)
        }
    }

    // Only status_request gets an answer: a ping_request is read and ignored, and the loop never
    // ends on its own. A vanilla server instead answers the ping with a pong carrying the client's
    // number and then closes the connection.
    private fun status() {
        while (true) {
            val packet = read()
            if (packet.name == "status_request") {
                val protocol = server.options.statusProtocol ?: 776
                val version = if (server.options.statusProtocol == null) "26.2" else "modulo"
                log("status ping from ${socket.remoteSocketAddress}: version $version, protocol $protocol")
                send(ClientboundStatusResponsePacket(ServerStatus(Component.literal(server.options.motd), Optional.of(ServerStatus.Version(version, protocol)))))
            }
        }
    }

    private fun login() {
        val hello = read()
        require(hello.name == "hello") { "expected hello, got ${hello.name}" }
        player = hello.buffer.readUtf()
        server.sessions += this
        log("$player logging in from ${socket.remoteSocketAddress}")
        // login_finished goes out as soon as hello is read. A vanilla server first sets
        // compression by default and, in online mode, asks for encryption; no such step happens
        // here.
        send(SimplePacket("login_finished", ""))
        Thread.ofPlatform().daemon().name("server read $player").start {
            try {
                while (true) queue.put(read())
            } catch (failure: Exception) {
                queue.put(Closed(failure.message ?: "end of stream"))
            }
        }
        loop()
    }

    private fun loop() {
        while (!socket.isClosed) {
            val event = effects.pollFirst() ?: queue.poll(1, TimeUnit.SECONDS) ?: continue
            when (event) {
                is Effect -> event.authority.reduce(event.event)
                is Incoming -> incoming(event)
                is Closed -> {
                    log("$player disconnected (${event.reason})")
                    authorities.filter { it.running }.forEach { it.reduce(AuthorityEvent.Disconnected) }
                    return
                }
                is Runnable -> event.run()
            }
        }
    }

    private fun incoming(packet: Incoming) {
        when (packet.name) {
            "login_acknowledged" -> {
                phase = "configuration"
                val channels = if (server.options.modulo) authorities.map { it.channel } else emptyList()
                log("$player configuring; registering ${channels.joinToString()}")
                sendPayload(RegistrationPayload.REGISTER.id(), RegistrationPayload(RegistrationPayload.REGISTER, channels).encode())
            }
            "finish_configuration" -> {
                // Play begins without this side sending anything. A vanilla server now sends its
                // play login packet and then keep-alives, and drops a client that leaves them
                // unanswered; none of these are sent here.
                phase = "play"
                log("$player joined the game")
            }
            "custom_payload" -> {
                val id = packet.buffer.readIdentifier()
                val bytes = packet.buffer.readRemaining()
                val authority = authorities.firstOrNull { it.channel == id }
                when {
                    id == RegistrationPayload.REGISTER.id() -> registered(RegistrationPayload.decode(RegistrationPayload.REGISTER, bytes).channels())
                    authority != null -> authority.modulo(bytes)
                    else -> log("$player sent $id (${bytes.size} bytes), not ours")
                }
            }
            else -> log("$player sent ${packet.name}")
        }
    }

    private fun registered(channels: List<Identifier>) {
        log("$player registered ${channels.joinToString()} ($phase)")
        when {
            phase == "configuration" && !started -> {
                started = true
                val modulo = authorities.filter { server.options.modulo && it.channel in channels }
                // As in a proxy network: the proxy configures the client first, then the game server it joins
                // (whose delta may name kinds the proxy's slices declare).
                waiting += modulo
                if (modulo.isEmpty()) finishConfiguration() else beginNext()
            }
            phase == "play" && proxy.sessionId != null && !greetedInPlay -> {
                greetedInPlay = true
                sayInPlay("hello from play")
                paint(0x3366ff)
            }
        }
    }

    private fun beginNext() {
        waiting.removeFirstOrNull()?.begin() ?: return
        // --finish-early: the finish goes out with the last challenge; the client holds it until its profiles settle.
        if (server.options.finishEarly && waiting.isEmpty()) finishConfiguration()
    }

    /** Configuration finishes once every started authority is done and the config-lane greeting was answered. */
    private fun maybeFinish() {
        if (authorities.none { it.running } && !awaitingConfigEcho) finishConfiguration()
    }

    // Configuration here carries only the tags and the finish. A vanilla server also sends its
    // known packs, registry data and enabled feature flags in this phase.
    private fun finishConfiguration() {
        if (phase != "configuration") return
        phase = "finishing"
        // As a game server's configuration ends: the tags of its data packs, then the finish.
        if (server.content.tags.isNotEmpty()) {
            log("$player: tags ${server.content.tags.values.flatMap { it.keys }.joinToString()}")
            send(ClientboundUpdateTagsPacket(server.content.tags.mapKeys { Identifier.parse(it.key) }.mapValues { (_, byTag) ->
                byTag.mapKeys { Identifier.parse(it.key) }.mapValues { (_, values) -> values.map(Identifier::parse) }
            }))
        }
        log("$player: finish configuration")
        send(ClientboundFinishConfigurationPacket.INSTANCE)
    }

    /** One modulo authority of this connection (the proxy's or the game server's), driven by the project's reducer. */
    private inner class Authority(val name: String, val channel: Identifier, val offer: SyncProfileOffer) {
        var state: AuthorityState? = null
        var sessionId: UUID? = null
        private var maximumFrameBytes = 30719
        private var nextServerSequence = 0L
        private var expectedClientSequence = 0L
        private val reassembler = ConfigChannelReassembler(30719, Int.MAX_VALUE)
        private val chunkRange = HashMap<Int, IntRange>()
        val running: Boolean get() = state?.let { it.transaction.terminal == null } ?: false

        fun begin() {
            val setup = AuthoritySetup(
                sessionId = UUID.randomUUID(),
                serverNonce = Binary.copyOf(ByteArray(32).also(SecureRandom()::nextBytes)),
                displayName = server.options.motd.take(128),
                catalogGeneration = 1,
                generationFingerprint = offer.profileFingerprint,
                offerId = UUID.randomUUID(),
                offer = offer,
                helloRequest = HelloRequest(776L, 0, 7, 0, "stand-in-$name", 30719L, 8),
            )
            log("$player: $name session ${setup.sessionId} offering ${offer.entries.size} blobs")
            state = AuthorityState.initial(UUID.randomUUID(), setup)
            reduce(AuthorityEvent.Begin)
        }

        fun reduce(event: AuthorityEvent) {
            val current = state ?: return
            val reduction = AuthorityProtocolReducer.reduce(current, event)
            state = reduction.state
            for (command in reduction.commands) run(command)
        }

        private fun run(command: AuthorityCommand) {
            when (command) {
                is AuthorityCommand.Send -> sendFrame(command.frame)
                is AuthorityCommand.SendInitialChallenge -> sendFrame(command.frame)
                AuthorityCommand.ResendInitialChallenge -> state?.challengeFrame?.let(::sendFrame)
                is AuthorityCommand.OpenBlob -> {
                    val blob = server.content.blobs.firstOrNull { it.digest == command.entry.digest }
                    log("$player: $name sending ${command.entry.kind} ${command.entry.digest.hex().take(12)} (${command.entry.size} bytes)")
                    effects += Effect(this, AuthorityEvent.BlobOpened(command.operation, blob != null))
                }
                is AuthorityCommand.ReadChunk -> {
                    chunkRange.merge(command.entryIndex, command.chunkIndex..command.chunkIndex) { a, b -> minOf(a.first, b.first)..maxOf(a.last, b.last) }
                    val blob = server.content.blobs.first { it.digest == command.entry.digest }.bytes
                    val start = command.offset.toInt()
                    val bytes = blob.copyOfRange(start, minOf(blob.size, start + command.length))
                    if (server.options.corrupt) bytes[0] = (bytes[0].toInt() xor 0xff).toByte()
                    val read = Effect(this, AuthorityEvent.BlobChunkRead(command.operation, Binary.copyOf(bytes)))
                    // --slow: the chunks are read one after another, each that much after the one before, so a player
                    // can watch the download.
                    if (server.options.slowMillis > 0) {
                        val now = System.currentTimeMillis()
                        nextReadAt = maxOf(now, nextReadAt) + server.options.slowMillis
                        timers.schedule({ queue.put(read) }, nextReadAt - now, TimeUnit.MILLISECONDS)
                    } else {
                        effects += read
                    }
                }
                is AuthorityCommand.CloseBlob -> chunkRange.remove(command.entryIndex)?.let { range ->
                    log("$player: $name sent chunks ${range.first}..${range.last} of blob #${command.entryIndex}")
                }
                is AuthorityCommand.ArmDeadline ->
                    timers.schedule({ queue.put(Effect(this, AuthorityEvent.TimerFired(command.token))) }, command.delayMillis, TimeUnit.MILLISECONDS)
                is AuthorityCommand.Disconnect -> close(command.diagnostic)
                is AuthorityCommand.Complete -> {
                    log("$player: $name configuration ${command.terminal}")
                    if (command.terminal == ConfigurationTerminal.ACTIVE) {
                        val counters = checkNotNull(command.active)
                        sessionId = counters.sessionId
                        nextServerSequence = counters.nextServerSequence
                        expectedClientSequence = counters.expectedClientSequence
                        maximumFrameBytes = counters.maximumFrameBytes
                        // No configuration frame may follow the finish, so an early finish (--finish-early) goes without it.
                        if (this === proxy && phase == "configuration") greetOnConfigLane()
                    }
                    if (command.terminal == ConfigurationTerminal.ACTIVE || command.terminal == ConfigurationTerminal.VANILLA) {
                        beginNext()
                        maybeFinish()
                    }
                }
            }
        }

        /** A config-lane channel message the example slice answers before play; configuration finishes on its answer (or after 5 s). */
        private fun greetOnConfigLane() {
            awaitingConfigEcho = true
            val body = encodeText("hello from configuration")
            val chunk = ClientFrameContract.maximumConfigChunkBytes(maximumFrameBytes, ECHO_CHANNEL.value.length)
            for (part in ConfigChannelCodec.fragment(ECHO_CHANNEL, messageIds++, body, chunk, Int.MAX_VALUE)) {
                sendSessionFrame(ClientMessageType.CHANNEL_MESSAGE, ConfigChannelCodec.encodeChannelMessagePart(part, chunk))
            }
            log("$player: config lane ${ECHO_CHANNEL.value} <- 'hello from configuration'")
            timers.schedule({
                queue.put(Runnable {
                    if (awaitingConfigEcho) {
                        log("$player: no config-lane answer in 5 s")
                        awaitingConfigEcho = false
                        maybeFinish()
                    }
                })
            }, 5, TimeUnit.SECONDS)
        }

        /** A frame on this authority's channel: to the reducer while it runs, else the config lane or play. */
        fun modulo(bytes: ByteArray) {
            val frame = codec.decode(bytes)
            if (running) {
                reduce(AuthorityEvent.Inbound(Binary.copyOf(bytes), frame))
                return
            }
            if (frame.sequence != expectedClientSequence) log("$player: $name frame ${frame.messageType} seq ${frame.sequence}, expected $expectedClientSequence")
            expectedClientSequence = frame.sequence + 1
            when (frame.messageType) {
                ClientMessageType.CHANNEL_MESSAGE -> {
                    val part = ConfigChannelCodec.decodeChannelMessagePart(frame.payload, ClientFrameContract.maximumPayloadBytes(maximumFrameBytes))
                    val message = reassembler.accept(part) ?: return
                    val text = decodeText(message.body)
                    server.heard += text
                    log("$player: config lane ${message.channel.value} -> '$text'")
                    if (awaitingConfigEcho && message.channel == ECHO_CHANNEL) {
                        awaitingConfigEcho = false
                        maybeFinish()
                    }
                }
                ClientMessageType.CHANNEL_DATA -> {
                    val envelope = ClientPayloadCodec.decodeChannelEnvelope(frame.payload, ChannelKey.MAXIMUM_CHANNEL_BYTES, 0xffff)
                    val text = if (envelope.channel == ECHO_CHANNEL) "'${decodeText(envelope.body).also { server.heard += it }}'" else "${envelope.body.size} bytes"
                    log("$player: play ${envelope.channel.value} -> $text")
                }
                ClientMessageType.ERROR -> log("$player: $name client error ${ProfileSyncCodec.decodeError(frame.payload)}")
                else -> log("$player: $name ${frame.messageType} after configuration")
            }
        }

        fun sendChannelData(channel: NamespacedId, body: Binary) {
            val payload = ClientPayloadCodec.encodeChannelEnvelope(ChannelEnvelope(channel, messageIds++, 0, body), ChannelKey.MAXIMUM_CHANNEL_BYTES)
            sendSessionFrame(ClientMessageType.CHANNEL_DATA, payload)
        }

        private fun sendSessionFrame(type: ClientMessageType, payload: Binary) {
            sendFrame(ClientFrame(0, type, 0, checkNotNull(sessionId), 0L, nextServerSequence++, payload))
        }

        private fun sendFrame(frame: ClientFrame) {
            if (frame.messageType == ClientMessageType.BLOB_CHUNK) {
                if (server.options.dropAfterChunks > 0 && !server.dropped && server.chunksSent.get() >= server.options.dropAfterChunks) {
                    server.dropped = true
                    log("$player: dropping the connection after ${server.options.dropAfterChunks} blob chunks (--drop-after-chunks)")
                    socket.close()
                    return
                }
                server.chunksSent.incrementAndGet()
            }
            sendPayload(channel, codec.encode(frame))
        }
    }

    fun sayInPlay(text: String) = queue.put(Runnable {
        if (phase != "play" || proxy.sessionId == null) return@Runnable
        proxy.sendChannelData(ECHO_CHANNEL, encodeText(text))
        log("$player: play ${ECHO_CHANNEL.value} <- '$text'")
    })

    /** Paints the whole 4x4 `demo:sign` surface the example slice opened in one colour. */
    fun paint(rgb: Int) = queue.put(Runnable {
        if (phase != "play" || proxy.sessionId == null) return@Runnable
        val push = LiveLane.SurfacePush(SIGN_SURFACE, 4, 4, 0, 0, 4, 4, IntArray(16) { (0xff shl 24) or rgb })
        val output = BoundedOutput(LiveLane.MAXIMUM_MESSAGE_BYTES)
        LiveLane.SURFACE_PUSH.encode(push, output)
        proxy.sendChannelData(NamespacedId.parse(LiveLane.SURFACES_CHANNEL), output.toBinary())
        log("$player: live ${LiveLane.SURFACES_CHANNEL} <- ${SIGN_SURFACE.value} 4x4 #%06x".format(rgb))
    })

    private fun sendPayload(channel: Identifier, bytes: ByteArray) =
        send(CustomPayloadPacket(DiscardedPayload(channel, bytes), bytes))

    @Volatile private var closing = false

    /** The authorities that begin once the one before them completes. */
    private val waiting = ArrayList<Authority>()

    fun close(reason: String?) {
        if (socket.isClosed || (closing && reason != null)) return
        if (reason != null) {
            closing = true
            log("$player: disconnecting: $reason")
            runCatching { send(SimplePacket("disconnect", reason)) }
            // The client reads the disconnect, then the end of the stream, and closes; the read loop's end then
            // closes this side.
            runCatching { socket.shutdownOutput() }
            return
        }
        runCatching { socket.close() }
        timers.shutdownNow()
        server.sessions -= this
    }

    // The length VarInt may run to five bytes and the frame size has no cap, whereas the vanilla
    // frame decoder accepts at most three length bytes. Each frame also starts with the packet's
    // name as a string, where vanilla writes a numeric packet id.
    private fun read(): Incoming {
        var length = 0
        var shift = 0
        while (true) {
            val b = input.readUnsignedByte()
            length = length or ((b and 0x7f) shl shift)
            if (b and 0x80 == 0) break
            shift += 7
            if (shift >= 35) throw IOException("VarInt too big")
        }
        val frame = ByteArray(length)
        input.readFully(frame)
        val buffer = FriendlyByteBuf(frame)
        return Incoming(buffer.readUtf(), buffer)
    }

    @Synchronized
    private fun send(packet: Packet<*>) {
        val body = FriendlyByteBuf()
        body.writeUtf(packet.name())
        packet.write(body)
        val bytes = body.toByteArray()
        val frame = FriendlyByteBuf().writeVarInt(bytes.size).writeBytes(bytes)
        socket.getOutputStream().apply {
            write(frame.toByteArray())
            flush()
        }
    }

    private fun encodeText(text: String): Binary {
        val output = BoundedOutput(ChannelKey.MAXIMUM_CHANNEL_BYTES)
        Codecs.STRING.encode(text, output)
        return output.toBinary()
    }

    private fun decodeText(body: Binary): String =
        Codecs.STRING.decode(body.boundedInputForCodec(ChannelKey.MAXIMUM_CHANNEL_BYTES, ChannelKey.MAXIMUM_CHANNEL_BYTES * 3))
}
