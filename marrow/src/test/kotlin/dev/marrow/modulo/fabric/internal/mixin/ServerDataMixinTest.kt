/*
 * Checks that the Mixin config applied by the game class loader gives ServerData the
 * ModuloServerData behaviour, driving every game class through reflection because each one lives
 * in that loader rather than the test's own. The first test shows that a trusted endpoint survives
 * a write and read of the saved entry, and that it is dropped once the address changes. The second
 * test starts a one-connection socket server that answers a status ping with the encoded sentinel.
 * It then waits until servers.dat on disk holds the "moduloCompat" key, and checks both the live
 * entry and the saved tag.
 */
package dev.marrow.modulo.fabric.internal.mixin

import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.modulo.protocol.client.StatusSentinel
import dev.marrow.stubs.launcher.GameLauncher
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 4: the launcher applies modulo.fabric.mixins.json to the game's classes, and their hooks fire. */
class ServerDataMixinTest {
    /**
     * Every class below is loaded through this one loader, so the instances and the methods called
     * on them all come from the Mixin-transformed copies.
     */
    private val loader = sharedLoader
    private val serverData = loader.loadClass("net.minecraft.client.multiplayer.ServerData")
    /**
     * Its methods are invoked directly on ServerData instances, which only works if the applied
     * Mixin makes ServerData implement this type.
     */
    private val modulo = loader.loadClass("dev.marrow.modulo.fabric.internal.platform.ModuloServerData")

    private fun entry(ip: String): Any {
        val type = loader.loadClass("net.minecraft.client.multiplayer.ServerData\$Type")
        // Builds an entry named "Example" for the given address, using the last constant of
        // ServerData$Type.
        return serverData.getConstructor(String::class.java, String::class.java, type).newInstance("Example", ip, type.enumConstants.last())
    }

    private fun roundTrip(data: Any): Any {
        // write returns a tag object, and the static read is looked up by that tag's runtime
        // class, so the round trip yields a fresh entry built only from saved data.
        val tag = serverData.getMethod("write").invoke(data)
        return serverData.getMethod("read", tag.javaClass).invoke(null, tag)
    }

    @Test
    fun `trusted endpoint survives write and read of the saved server entry`() {
        // The address differs in case from the trusted endpoint set below, yet the test expects
        // the trust to survive the round trip.
        val entry = entry("Example.ORG:25570")
        modulo.getMethod("setModuloTrustedEndpoint", String::class.java).invoke(entry, "example.org:25570")
        val read = roundTrip(entry)
        assertEquals("example.org:25570", modulo.getMethod("moduloTrustedEndpoint").invoke(read))

        // Trust belongs to the address it was given for: an edited address saves without it.
        serverData.getField("ip").set(read, "other.example.org:25570")
        assertEquals(null, modulo.getMethod("moduloTrustedEndpoint").invoke(roundTrip(read)))
    }

    @Test
    fun `a status ping with the modulo sentinel marks the saved entry modulo and compatible`() {
        // The test expects the entry's protocol field to read 776 after the ping, the third
        // argument given here.
        val protocol = StatusSentinel.encode(0, 7, 776)
        // Port 0 takes a free ephemeral port, and the backlog of 1 fits the single ping connection
        // on loopback.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            server.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                // Each inbound packet is a VarInt length followed by that many bytes, and both are
                // read and discarded.
                repeat(2) { input.readNBytes(readVarInt(input)) } // intention, status_request
                val body = ByteArrayOutputStream().apply {
                    // Each string is a VarInt byte length plus its bytes, and the single raw byte
                    // 1 sits between them. The sentinel goes last as a VarInt.
                    writeUtf("status_response"); writeUtf("A server"); write(1); writeUtf("26.2"); writeVarInt(protocol)
                }.toByteArray()
                // The whole body is framed with its own VarInt length, the same way the inbound
                // packets were read.
                socket.getOutputStream().write(ByteArrayOutputStream().apply { writeVarInt(body.size); write(body) }.toByteArray())
                // Blocks for one more byte or end of stream, so the socket is not closed until the
                // client sends again or hangs up.
                input.read()
            }
        }.start()
        val gameDir = Files.createTempDirectory("game")
        val config = loader.loadClass("net.minecraft.client.main.GameConfig")
        val quickPlay = loader.loadClass("net.minecraft.client.main.GameConfig\$QuickPlayData").constructors.single()
            .newInstance(null, loader.loadClass("net.minecraft.client.main.GameConfig\$QuickPlayDisabled").getConstructor().newInstance())
        val minecraft = loader.loadClass("net.minecraft.client.Minecraft").constructors.single()
            .newInstance(config.constructors.single().newInstance(gameDir, quickPlay))
        val list = loader.loadClass("net.minecraft.client.multiplayer.ServerList")
        val servers = list.constructors.single().newInstance(minecraft)
        val entry = entry("127.0.0.1:${server.localPort}")
        list.getMethod("add", serverData, Boolean::class.java).invoke(servers, entry, false)
        // Writing servers.dat now means the file exists before the wait loop below reads it on
        // every pass.
        list.getMethod("save").invoke(servers)

        val holder = loader.loadClass("net.minecraft.server.network.EventLoopGroupHolder").getMethod("remote", Boolean::class.java).invoke(null, false)
        val pinger = loader.loadClass("net.minecraft.client.multiplayer.ServerStatusPinger")
        // pingServer is found by name, since the test expects exactly one public method with that
        // name. It gets the entry, two no-op callbacks and the event loop holder.
        pinger.methods.single { it.name == "pingServer" }.invoke(pinger.getConstructor().newInstance(), entry, Runnable {}, Runnable {}, holder)
        val deadline = System.nanoTime() + 5_000_000_000L
        // ISO-8859-1 maps each byte to one char, so the ASCII key can be found inside the binary
        // file. Each pass runs the client's queued tasks, where the ping result is applied, and
        // the 5-second deadline turns a hang into a failed assertion.
        while (System.nanoTime() < deadline && !Files.readString(gameDir.resolve("servers.dat"), Charsets.ISO_8859_1).contains("moduloCompat")) {
            minecraft.javaClass.getMethod("runAllTasks").invoke(minecraft)
            Thread.sleep(20)
        }

        assertEquals(776, serverData.getField("protocol").get(entry))
        assertEquals("modulo", serverData.getField("version").get(entry).toString())
        val saved = list.getMethod("readTags", Path::class.java).invoke(null, gameDir.resolve("servers.dat")) as List<*>
        // getString returns an Optional here, and get() throws if the saved entry has no
        // "moduloCompat" string.
        assertEquals("modulo", saved.single()!!.javaClass.getMethod("getString", String::class.java).invoke(saved.single(), "moduloCompat").let { (it as java.util.Optional<*>).get() })
    }

    /**
     * Low 7 bits come first and a set high bit means another byte follows; bytes 0xAC 0x02 give
     * 0x2C + (2 shl 7) = 44 + 256 = 300.
     */
    private fun readVarInt(input: DataInputStream): Int {
        var value = 0
        var shift = 0
        while (true) {
            val b = input.readUnsignedByte()
            value = value or ((b and 0x7F) shl shift)
            if (b and 0x80 == 0) return value
            shift += 7
        }
    }

    /**
     * Writes 7 bits at a time, setting 0x80 on every byte but the last. For 300 it writes (300 and
     * 0x7F) or 0x80 = 172, then 300 ushr 7 = 2. ushr makes negative values end after five bytes.
     */
    private fun ByteArrayOutputStream.writeVarInt(value: Int) {
        var rest = value
        while (rest and 0x7F.inv() != 0) {
            write((rest and 0x7F) or 0x80)
            rest = rest ushr 7
        }
        write(rest)
    }

    private fun ByteArrayOutputStream.writeUtf(text: String) {
        // The length prefix counts UTF-8 bytes, not chars.
        val bytes = text.toByteArray()
        writeVarInt(bytes.size)
        write(bytes)
    }

    private companion object {
        /** Mixin starts once per JVM, so every test here shares one game class loader. */
        val sharedLoader: ClassLoader by lazy {
            // Each path is the jar or class directory that holds the given class, and these are
            // handed to the launcher as the game's code.
            val paths = listOf(ClientTrust::class.java, GameLauncher::class.java)
                .map { Path.of(it.protectionDomain.codeSource.location.toURI()) }
            GameLauncher.mixinGameLoader(paths, "modulo.fabric.mixins.json")
        }
    }
}
