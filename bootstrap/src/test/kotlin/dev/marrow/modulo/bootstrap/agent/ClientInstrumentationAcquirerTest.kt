/*
 * Checks instrumentation acquisition inside the test JVM in two phases. First, with no packaged
 * jar, acquire reports unavailable and says why. Then the test builds a small agent jar and runs
 * the external attach helper against this same process. A second acquire finds the agent already
 * loaded and reports premain with an OK diagnostic. The first acquire has to run before the helper
 * loads the agent, or it could not observe the unavailable case.
 */
package dev.marrow.modulo.bootstrap.agent

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientInstrumentationAcquirerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `without a packaged jar nothing is acquired and the diagnostic says why, and once the helper loads the agent it is reused`() {
        val none = ClientInstrumentationAcquirer.acquire()
        assertNull(none.instrumentation)
        assertEquals("unavailable", none.mode)
        assertTrue(none.diagnostic.contains("packaged modulo bootstrap JAR"), none.diagnostic)

        // The agent and helper part of the mod jar; the helper loads it into this JVM, started as the bootstrap starts it.
        val agentJar = dir.resolve("modulo.jar")
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            // Agent-Class is the manifest attribute the attach API reads to find the agent;
            // without it loadAgent throws and the helper exits 1.
            mainAttributes[Attributes.Name("Agent-Class")] = ClientInstrumentationAgent::class.java.name
            mainAttributes[Attributes.Name("Can-Retransform-Classes")] = "true"
        }
        JarOutputStream(Files.newOutputStream(agentJar), manifest).use { jar ->
            for (type in listOf(ClientInstrumentationAgent::class.java, AttachHelper::class.java)) {
                // Each class's bytes are copied from the test class path under its binary-name
                // path, so the jar holds exactly these two classes and nothing they depend on.
                val entry = type.name.replace('.', '/') + ".class"
                jar.putNextEntry(JarEntry(entry))
                jar.write(type.classLoader.getResourceAsStream(entry)!!.readAllBytes())
            }
        }
        val command = ClientInstrumentationAcquirer.helperCommand(Path.of(System.getProperty("java.home")), ProcessHandle.current().pid(), agentJar)
        val helper = ProcessBuilder(command).inheritIO().start()
        // waitFor returns false on timeout, so a stalled attach fails the test instead of hanging
        // it.
        assertTrue(helper.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, helper.exitValue())

        val reused = ClientInstrumentationAcquirer.acquire()
        assertTrue(reused.available)
        assertEquals("premain" to "OK", reused.mode to reused.diagnostic)
    }
}
