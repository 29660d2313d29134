/*
 * Drives FabricRuntimeEntry through client init, a tick and client stop, in that order, on one
 * test instance. Fields therefore carry the game dir, the Minecraft instance and the confirmation
 * list from one test to the next. The first test installs a GameLauncher for the temp game dir,
 * builds Minecraft, and runs preLaunch then clientInit with a HandoffContext whose callback
 * records "boot". Later tests check the runtime's diagnostics file and the Fabric receiver maps.
 * The directory is deleted after all three tests.
 */
package dev.marrow.modulo.runtime.fabric

import dev.marrow.modulo.bootstrap.handoff.HandoffContext
import dev.marrow.stubs.launcher.GameLauncher
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl
import net.minecraft.client.Minecraft
import net.minecraft.client.main.GameConfig
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/**
 * The runtime's entry chain as the handoff drives it, once per process as in the game (Fabric API's payload
 * types stay registered for the process): client init, the stalled-update toast, client stop.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class FabricRuntimeEntryTest {
    /**
     * Created once because the instance is per class, and removeGameDir deletes it after the last
     * test.
     */
    private val gameDir: Path = Files.createTempDirectory("game")
    /**
     * The two channel ids, modulo:proxy and modulo:server, whose receivers must appear after init
     * and be gone after stop.
     */
    private val channels = listOf("proxy", "server").map { Identifier.fromNamespaceAndPath("modulo", it) }
    private val confirmed = mutableListOf<String>()
    private lateinit var minecraft: Minecraft

    /**
     * Reads the JSON-lines events file under the game dir's real path and pulls the "event" value
     * from each line. A line without one fails with a NullPointerException from the !!.
     */
    private fun events(): List<String> =
        Files.readAllLines(gameDir.toRealPath().resolve(".modulo/diagnostics/events.jsonl"))
            .map { Regex("\"event\":\"([^\"]+)\"").find(it)!!.groupValues[1] }

    @Test
    @Order(1)
    fun `client init opens the runtime under the game dir, registers its receivers and confirms the boot`() {
        // Fabric Loader's part for the game dir, the client, then the handoff's preLaunch and clientInit.
        val launcher = GameLauncher::class.java.getDeclaredConstructor(Path::class.java).apply { isAccessible = true }
            .newInstance(gameDir)
        // Sets the launcher's static instance field by reflection, through its non-public
        // constructor, so game code that reaches GameLauncher sees this game dir.
        GameLauncher::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, launcher)
        minecraft = Minecraft(GameConfig(gameDir, GameConfig.QuickPlayData(null, GameConfig.QuickPlayDisabled())))
        // Only the callback that adds "boot" is checked by the assertions, and it is expected to
        // run exactly once.
        val context = HandoffContext(
            null, "unavailable", "not attached", gameDir.resolve(".modulo"), gameDir.resolve("runtime.jar"), "0".repeat(64),
            "embedded", true, { confirmed += "boot" }, {},
        )
        // One entry object receives preLaunch and then clientInit, the order the handoff uses.
        FabricRuntimeEntry().apply { preLaunch(context) }.clientInit(context)

        assertEquals(listOf("boot"), confirmed)
        assertEquals(listOf("runtime.starting", "runtime.ready"), events())
        // Init must also have created the production cache directory under .modulo.
        assertTrue(Files.isDirectory(gameDir.resolve(".modulo/cache/production")))
        assertTrue(ClientNetworkingImpl.CONFIGURATION_RECEIVERS.keys.containsAll(channels))
        assertTrue(ClientNetworkingImpl.PLAY_RECEIVERS.keys.containsAll(channels))
    }

    @Test
    @Order(2)
    fun `a stalled bootstrap update shows the stalled toast`() {
        // A single tick must show exactly one toast, which describes itself as its title key and
        // body key.
        minecraft.tick()
        assertEquals(
            listOf("modulo.update.stalled.title | modulo.update.stalled.body"),
            minecraft.gui.toastManager().shown().map { it.describe() },
        )
    }

    @Test
    @Order(3)
    fun `client stopping closes the runtime, receivers first and diagnostics last`() {
        // Destroying the client triggers client stop, which must remove both channels' receivers
        // and append runtime.stopping to the same events file.
        minecraft.destroy()
        assertTrue(channels.none { it in ClientNetworkingImpl.CONFIGURATION_RECEIVERS || it in ClientNetworkingImpl.PLAY_RECEIVERS })
        assertEquals(listOf("runtime.starting", "runtime.ready", "runtime.stopping"), events())
    }

    @AfterAll
    fun removeGameDir() {
        gameDir.toFile().deleteRecursively()
    }
}
