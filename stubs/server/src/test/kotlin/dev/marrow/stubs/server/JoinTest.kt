package dev.marrow.stubs.server

import dev.marrow.modulo.protocol.client.StatusSentinel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * The jobs of joining a modulo server, each from the game's start: the stand-in game with the built mod, typed
 * on as a player would, against the server stand-in (the project's AuthorityProtocolReducer on the wire).
 */
class JoinTest {
    @TempDir
    lateinit var gameDir: Path

    private fun server(options: ServerOptions = ServerOptions()) = ModuloServer(ServedContent(Path.of("target/content")), options).start()

    /** Adds the server, connects, sees the trust screen (no login yet), continues and waits for the join. */
    private fun StandInGame.join(server: ModuloServer, name: String = "Demo"): List<String> {
        type("add $name 127.0.0.1:${server.port}", "added $name")
        type("connect $name", "connecting to")
        screenUntil("Trust 127.0.0.1:${server.port}?")
        return type("press 1", "joined 127.0.0.1:${server.port}")
    }

    private fun StandInGame.screenUntil(vararg texts: String): List<String> {
        repeat(100) {
            val lines = screen()
            if (texts.all { text -> lines.any { it.contains(text) } }) return lines
            Thread.sleep(100)
        }
        throw AssertionError("the screen never showed ${texts.toList()}:\n$output")
    }

    /** Types [command] until its last line contains [text] (the game settles some things on its worker). */
    private fun StandInGame.typeUntil(command: String, until: String, text: String): String {
        repeat(50) {
            val last = type(command, until).last()
            if (last.contains(text)) return last
            Thread.sleep(100)
        }
        throw AssertionError("'$command' never gave '$text':\n$output")
    }

    @Test
    fun theServerListShowsWhatTheStatusAdvertisesAndSavesTheMarker() {
        val servers = listOf(server(), server(ServerOptions(statusProtocol = null)), server(ServerOptions(statusProtocol = StatusSentinel.encode(0, 5, 776))))
        StandInGame(gameDir).use { game ->
            for ((name, server) in listOf("Modulo", "Plain", "Older").zip(servers)) game.type("add $name 127.0.0.1:${server.port}", "added $name")
            game.type("press 1", "Play Multiplayer")
            // The entries are pinged as the list opens; each line changes when its answer arrives.
            game.screenUntil(
                "Modulo (127.0.0.1:${servers[0].port}) [modulo, protocol 776]: modulo · A modulo stand-in server",
                "Plain (127.0.0.1:${servers[1].port}) [26.2, protocol 776]: A modulo stand-in server",
                "Older (127.0.0.1:${servers[2].port}) [modulo, protocol -99334]: A modulo stand-in server",
            )
            val saved = game.type("servers", "Older")
            assertTrue(saved.any { it.contains("name=Modulo") && it.contains("moduloCompat=modulo") }, saved.toString())
            assertTrue(saved.any { it.contains("name=Plain") && it.contains("moduloCompat=vanilla") }, saved.toString())
        }
        servers.forEach(ModuloServer::close)
    }

    @Test
    fun trustIsAskedBeforeLoginSavedOnContinueAndDroppedWithAnEditedAddress() = server().use { server ->
        StandInGame(gameDir).use { game ->
            game.type("add Demo 127.0.0.1:${server.port}", "added Demo")
            game.type("connect Demo", "connecting to")
            game.screenUntil("Trust 127.0.0.1:${server.port}?")
            assertTrue(server.sessions.isEmpty())
            game.type("press 2", "Play Multiplayer")
            assertFalse(game.type("servers", "name=Demo").last().contains("moduloTrustedEndpoint"))
            game.type("connect Demo", "connecting to")
            game.screenUntil("Trust 127.0.0.1:${server.port}?")
            game.type("press 1", "joined")
            assertTrue(game.type("servers", "name=Demo").last().contains("moduloTrustedEndpoint=127.0.0.1:${server.port}"))
            game.type("disconnect", "Play Multiplayer")
            game.type("edit Demo localhost:${server.port}", "edited Demo")
            assertFalse(game.type("servers", "name=Demo").last().contains("moduloTrustedEndpoint"))
        }
    }

    @Test
    fun anInterruptedSyncResumesAndASecondConnectTransfersNothing() = server(ServerOptions(dropAfterChunks = 6, slowMillis = 200)).use { server ->
        val chunks = server.content.blobs.sumOf { (it.bytes.size + 24_575) / 24_576 }
        StandInGame(gameDir).use { game ->
            game.type("add Demo 127.0.0.1:${server.port}", "added Demo")
            game.type("connect Demo", "connecting to")
            game.screenUntil("Trust")
            game.type("press 1", "Disconnected")
            assertEquals(6, server.chunksSent.get())
            game.type("connect Demo", "joined")
            // Every chunk went once: the second connect took up the interrupted transfer where it stopped.
            assertEquals(chunks, server.chunksSent.get())
            for (blob in server.content.blobs) {
                assertTrue(Files.exists(gameDir.resolve(".modulo/cache/production/objects/${blob.digest.hex().take(2)}/${blob.digest.hex()}")), blob.label)
            }
            game.type("disconnect", "Play Multiplayer")
            game.type("connect Demo", "joined")
            assertEquals(chunks, server.chunksSent.get())
        }
    }

    @Test
    fun theServersContentIsThereWhileConnectedAndGoneAfter() = server().use { server ->
        StandInGame(gameDir).use { game ->
            game.join(server)
            assertTrue(game.type("registry block demo", "demo:marble").last().contains("demo:marble #1"))
            assertTrue(game.type("registry item demo", "demo:relic").last().contains("demo:relic #2"))
            val packs = game.type("packs", "data packs found")
            assertTrue(packs[packs.size - 2].contains("modulo/demo:beacon"), packs.toString())
            assertTrue(packs.last().contains("demo:beacon"), packs.toString())
            // The server's tag (its data pack's) holds the delta's items; the slice's item sits in its creative tab.
            assertEquals("[game] item tags: [#demo:shiny [demo:marble, demo:relic]]", game.type("tags item", "item tags").last())
            assertTrue(game.type("tabs", "tabs end").contains("[game] tab minecraft:ingredients: [demo:relic]"))
            game.type("disconnect", "Play Multiplayer")
            game.typeUntil("registry item demo", "item registry", "item registry: 1 entries")
            assertEquals("[game] data packs found: []", game.type("packs", "data packs found").last())
            assertEquals("[game] item tags: []", game.type("tags item", "item tags").last())
            assertTrue(game.type("tabs", "tabs end").contains("[game] tab minecraft:ingredients: []"))
        }
    }

    @Test
    fun theSliceAnswersInConfigurationAndPlayPatchesWhileActiveAndKeepsItsValue() = server().use { server ->
        StandInGame(gameDir).use { game ->
            game.join(server)
            game.expect("server says: hello from play")
            // Its patch on the game's Language.getOrDefault holds while it is active, and not after.
            assertTrue(game.type("registry item minecraft", "minecraft:air").last().endsWith("\"* item.minecraft.air\""))
            game.type("disconnect", "Play Multiplayer")
            game.typeUntil("registry item minecraft", "minecraft:air", "#0 \"item.minecraft.air\"")
            game.type("connect Demo", "visit 2 to this server")
            game.expect("server says: hello from play")
            waitFor { server.heard.size >= 4 }
        }
        assertEquals(
            listOf("echo of 'hello from configuration' (visit 1)", "echo of 'hello from play' (visit 1)",
                "echo of 'hello from configuration' (visit 2)", "echo of 'hello from play' (visit 2)"),
            server.heard,
        )
    }

    @Test
    fun aRegionPushedByTheServerLandsInTheSubscribedTexture() = server().use { server ->
        StandInGame(gameDir).use { game ->
            game.join(server)
            game.expect("server says: hello from play")
            server.sessions.forEach { it.paint(0x00ff00) }
            repeat(50) {
                if (game.type("texture modulo:live/demo/sign", "texture").last().contains("first row: ff00ff00 ff00ff00 ff00ff00 ff00ff00")) return@use
                Thread.sleep(100)
            }
            throw AssertionError("the surface never took the pushed region:\n${game.output}")
        }
    }

    @Test
    fun syncProgressShowsOnTheScreenAndInTheDiagnostics() = server(ServerOptions(slowMillis = 300)).use { server ->
        StandInGame(gameDir).use { game ->
            game.type("add Demo 127.0.0.1:${server.port}", "added Demo")
            game.type("connect Demo", "connecting to")
            game.screenUntil("Trust")
            game.type("press 1", "pressed Continue")
            game.screenUntil("modulo: downloading")
            game.expect("joined")
        }
        val events = Files.readString(gameDir.resolve(".modulo/diagnostics/events.jsonl"))
        for (event in listOf("session.started", "trust.resolved", "profile.offered", "profile.activating", "profile.active")) {
            assertTrue(events.contains("\"event\":\"$event\""), event)
        }
    }

    @Test
    fun aFailedSyncDisconnectsWithItsReasonTheFinishWaitsForTheProfilesAndDisconnectRollsBack() {
        val broken = server(ServerOptions(corrupt = true))
        // This one sends configuration's finish with its challenges: the client holds it until the profiles settle.
        val working = server(ServerOptions(finishEarly = true, slowMillis = 50))
        StandInGame(gameDir).use { game ->
            game.type("add Broken 127.0.0.1:${broken.port}", "added Broken")
            game.type("connect Broken", "connecting to")
            game.screenUntil("Trust")
            game.type("press 1", "Disconnected")
            game.screenUntil("modulo sync failed")
            game.type("press 1", "Play Multiplayer")
            assertTrue(game.join(working, "Working").any { it.contains("modulo active for 127.0.0.1:${working.port}") })
            game.type("disconnect", "Play Multiplayer")
            game.typeUntil("registry item demo", "item registry", "item registry: 1 entries")
        }
        assertTrue(Files.readString(gameDir.resolve(".modulo/diagnostics/events.jsonl")).contains("\"event\":\"profile.deactivated\""))
        broken.close()
        working.close()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(100)
        }
    }
}
