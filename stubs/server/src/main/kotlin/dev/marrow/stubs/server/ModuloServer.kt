// Stand-in: a game server that offers modulo content (none can be had here). It speaks the stand-in game's
// wire (net.minecraft.network.Connection: frames of a VarInt length, the packet's name and its fields), answers
// the status ping with the StatusSentinel number, and runs the modulo configuration protocol through the
// project's own AuthorityProtocolReducer and codecs.
package dev.marrow.stubs.server

import dev.marrow.modulo.protocol.client.StatusSentinel
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

/**
 * What the stand-in answers and does; each can be set on the command line (see [main]).
 * [statusProtocol] null answers the status ping as a plain server (its own game protocol, 776).
 */
internal data class ServerOptions(
    val port: Int = 0,
    val motd: String = "A modulo stand-in server",
    val statusProtocol: Int? = StatusSentinel.CURRENT,
    val corrupt: Boolean = false,
    val dropAfterChunks: Int = 0,
    val slowMillis: Long = 0,
    val finishEarly: Boolean = false,
    val modulo: Boolean = true,
)

internal class ModuloServer(val content: ServedContent, val options: ServerOptions) : AutoCloseable {
    private val socket = ServerSocket(options.port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    val sessions = CopyOnWriteArrayList<ServerSession>()
    /** What clients answered on `demo:echo`, in configuration and play. */
    val heard = CopyOnWriteArrayList<String>()
    /** Blob chunks sent so far over all connections; --drop-after-chunks closes the first connection that reaches it. */
    val chunksSent = AtomicInteger()
    @Volatile var dropped = false

    fun start(): ModuloServer {
        Thread.ofPlatform().daemon().name("server accept").start {
            while (!socket.isClosed) {
                val accepted: Socket = try {
                    socket.accept()
                } catch (_: Exception) {
                    break
                }
                Thread.ofPlatform().daemon().name("server connection ${accepted.port}").start {
                    ServerSession(this, accepted).run()
                }
            }
        }
        return this
    }

    override fun close() {
        socket.close()
        sessions.forEach { it.close("Server closed") }
    }
}

internal fun log(line: String) {
    println("[server] $line")
    System.out.flush()
}

private const val USAGE = "usage: stubs/run-server.sh <contentDir> [port] [--status modulo|plain|revision=<n>] " +
    "[--corrupt] [--drop-after-chunks <n>] [--slow <ms>] [--finish-early] [--vanilla]"

/**
 * `stubs/run-server.sh <contentDir> [port] [options]`. Listens on 127.0.0.1 (port 0 or none: a free one,
 * printed). Its console takes `say <text>` (a play channel message to every joined client),
 * `paint <rrggbb>` (a live-lane surface push), `kick`, `sessions` and `stop`.
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    var options = ServerOptions()
    var index = 1
    if (args.size > 1 && !args[1].startsWith("--")) {
        options = options.copy(port = args[1].toInt())
        index = 2
    }
    while (index < args.size) {
        when (val option = args[index++]) {
            "--status" -> {
                val value = args[index++]
                options = options.copy(
                    statusProtocol = when {
                        value == "modulo" -> StatusSentinel.CURRENT
                        value == "plain" -> null
                        value.startsWith("revision=") -> StatusSentinel.encode(0, value.substringAfter('=').toInt(), 776)
                        else -> error("--status modulo|plain|revision=<n>")
                    },
                )
            }
            "--corrupt" -> options = options.copy(corrupt = true)
            "--drop-after-chunks" -> options = options.copy(dropAfterChunks = args[index++].toInt())
            "--finish-early" -> options = options.copy(finishEarly = true)
            "--slow" -> options = options.copy(slowMillis = args[index++].toLong())
            "--vanilla" -> options = options.copy(modulo = false)
            "--motd" -> options = options.copy(motd = args[index++])
            else -> {
                System.err.println("unknown option $option\n$USAGE")
                exitProcess(2)
            }
        }
    }
    val content = ServedContent(Path.of(args[0]))
    val server = ModuloServer(content, options).start()
    log("listening on 127.0.0.1:${server.port}")
    log("status protocol ${options.statusProtocol ?: "776 (plain)"}" + if (options.modulo) "" else "; no modulo authority (--vanilla)")
    for ((channel, offer) in listOf("modulo:proxy" to content.proxyOffer, "modulo:server" to content.serverOffer)) {
        log("$channel offers ${offer.profileId} (fingerprint ${offer.profileFingerprint.hex().take(12)}):")
        for (entry in offer.entries) {
            val blob = content.blobs.first { it.digest == entry.digest }
            log("  ${entry.kind} ${entry.digest.hex().take(12)} ${entry.size} bytes  ${blob.label}")
        }
    }
    log("registry delta: ${content.deltaSummary}; received channels: ${content.proxyOffer.receivedChannels.joinToString { it.value }}")
    var stopped = false
    BufferedReader(InputStreamReader(System.`in`)).use { input ->
        while (!stopped) {
            val line = input.readLine() ?: break
            val words = line.trim().split(Regex("\\s+"), limit = 2)
            when (words[0]) {
                "" -> Unit
                "say" -> server.sessions.forEach { it.sayInPlay(words.getOrElse(1) { "hello" }) }
                "paint" -> server.sessions.forEach { it.paint(words.getOrElse(1) { "ff0000" }.toInt(16)) }
                "kick" -> server.sessions.forEach { it.close("Kicked by the server console") }
                "sessions" -> server.sessions.forEach { log("  ${it.describe()}") }
                "stop" -> stopped = true
                else -> log("commands: say <text> | paint <rrggbb> | kick | sessions | stop")
            }
        }
    }
    // At the end of its input (started in the background) the server keeps serving until it is killed.
    if (!stopped) Thread.currentThread().join()
    server.close()
}
