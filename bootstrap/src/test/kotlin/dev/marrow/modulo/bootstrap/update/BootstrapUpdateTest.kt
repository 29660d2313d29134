/*
 * Runs a bootstrap self-update through the real exit helper in a child JVM. A new jar is staged,
 * and a spec is written that describes a game process which has already ended. The helper is
 * expected to copy the staged jar over the mod jar, write a completion marker, and remove the
 * stage and the spec. The test then checks that reconcile clears the marker for the running hash,
 * and that a stage which never lands counts one more miss on each call.
 */
package dev.marrow.modulo.bootstrap.update

import dev.marrow.modulo.bootstrap.exit.ExitHelper
import dev.marrow.modulo.bootstrap.store.StateFiles
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BootstrapUpdateTest {
    @TempDir
    lateinit var game: Path

    /**
     * Hashes a temporary download and stages it under that hash, returning the hash.
     */
    private fun stage(staging: UpdateStaging, bytes: ByteArray): String {
        val temporary = Files.write(Files.createTempFile(game, "download", ".tmp"), bytes)
        return StateFiles.sha256(temporary).also { staging.stage(temporary, it) }
    }

    @Test
    fun `a staged bootstrap is swapped over the mod jar by the exit helper once the game is gone, and misses stall it`() {
        val staging = UpdateStaging(game.resolve(".modulo"))
        val modJar = Files.write(Files.createDirectories(game.resolve("mods")).resolve("modulo.jar"), "old".toByteArray())
        val newSha = stage(staging, "new bootstrap".toByteArray())
        assertEquals(0, staging.read()!!.misses)

        // The spec the shutdown hook writes (ExitHelperLauncher), for a game process that has already ended.
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // A short java -version process supplies a pid that has certainly exited; its output is
        // drained before waitFor so it cannot block on a full pipe.
        val ended = ProcessBuilder(java, "-version").redirectErrorStream(true).start().apply { inputStream.readAllBytes(); waitFor() }
        val spec = staging.updatesDir.resolve("exit-${ended.pid()}.spec.properties")
        StateFiles.writeProperties(spec, mapOf(
            "pid" to ended.pid().toString(), "start" to "-1", "staged" to staging.read()!!.jar.toString(), "hash" to newSha,
            "staged_properties" to staging.stagedPropertiesPath().toString(), "target" to modJar.toString(),
            "lease" to staging.leaseFile.toString(), "marker" to staging.completionMarkerPath().toString(),
            "log" to game.resolve("bootstrap.log").toString(),
        ))
        // The helper's class path is the directory or jar that ExitHelper was loaded from in this
        // test run.
        val classes = Path.of(ExitHelper::class.java.protectionDomain.codeSource.location.toURI()).toString()
        val helper = ProcessBuilder(java, "-cp", classes, ExitHelper::class.java.name, spec.toString()).inheritIO().start()
        assertEquals(true, helper.waitFor(60, TimeUnit.SECONDS))

        assertArrayEquals("new bootstrap".toByteArray(), Files.readAllBytes(modJar))
        assertEquals(newSha, StateFiles.readProperties(staging.completionMarkerPath())!!["hash"])
        assertNull(staging.read())
        assertFalse(Files.exists(spec))
        // The next launch runs the new jar: the marker is cleared and nothing counts as missed.
        assertEquals(0, staging.reconcile(newSha))
        assertFalse(Files.exists(staging.completionMarkerPath()))

        // A stage that never lands counts one miss per launch; three set the stalled-update flag.
        stage(staging, "newer bootstrap".toByteArray())
        // reconcile returns the running miss count, so three calls while still on the old hash
        // yield 1, 2 and 3.
        assertEquals(listOf(1, 2, 3), List(3) { staging.reconcile(newSha) })
    }
}
