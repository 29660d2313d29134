/*
 * Exercises the runtime store's layout under .modulo/cache/runtime. It covers extracting the
 * embedded floor jar into the content-addressed objects directory and counting boot attempts left
 * by dead sessions as strikes. It checks that a runtime struck twice is quarantined while the
 * floor never is, and that unreferenced objects are garbage-collected. Each launch opens and
 * closes a fresh store, as separate game launches would.
 */
package dev.marrow.modulo.bootstrap.store

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RuntimeStoreTest {
    @TempDir
    lateinit var root: Path

    private val floor = "floor runtime bytes".toByteArray()

    @Test
    fun `the embedded floor is extracted into the store and re-extracted when its object is damaged`() {
        val sha = StateFiles.sha256(Files.write(root.resolve("floor.jar"), floor))
        RuntimeStore.open(root.resolve(".modulo")).use { store ->
            val extracted = store.ensureFloor(sha) { floor.inputStream() }
            assertEquals(root.resolve(".modulo/cache/runtime/objects/$sha.jar"), extracted)
            assertArrayEquals(floor, Files.readAllBytes(extracted))

            // Overwriting the object makes its contents disagree with the hash in its name, and
            // the second ensureFloor is expected to restore the original bytes.
            Files.write(extracted, "damaged".toByteArray())
            store.ensureFloor(sha) { floor.inputStream() }
            assertArrayEquals(floor, Files.readAllBytes(extracted))
        }
    }

    /** A boot attempt of a session that is gone: this pid with another start instant is another process. */
    private fun deadAttempt(session: String, sha: String) = StateFiles.writeProperties(
        root.resolve(".modulo/cache/runtime/boot-attempt/$session"),
        mapOf("hash" to sha, "pid" to ProcessHandle.current().pid().toString(), "start" to "1"),
    )

    /**
     * One call is one launch: the store is opened, handed to body and closed.
     */
    private fun launch(body: (RuntimeStore) -> Unit) = RuntimeStore.open(root.resolve(".modulo")).use(body)

    @Test
    fun `a runtime that dies twice before its boot is confirmed is quarantined, the floor never, and gc keeps the chosen and the floor`() {
        val floorSha = StateFiles.sha256(Files.write(root.resolve("floor.jar"), floor))
        // Writes text to a temporary file, hashes it, publishes it under that hash and returns the
        // hash.
        fun publish(store: RuntimeStore, text: String) = Files.write(root.resolve("$text.tmp"), text.toByteArray()).let { temporary ->
            StateFiles.sha256(temporary).also { store.publishObject(temporary, it) }
        }
        lateinit var runtime: String
        launch { store ->
            store.ensureFloor(floorSha) { floor.inputStream() }
            runtime = publish(store, "offered runtime")
            store.writePointer(RuntimeStore.Pointer(runtime, "c1", "b".repeat(64)))
        }
        // Died once, then a launch confirmed its boot: the strike is reset, so the next death is a first strike again.
        deadAttempt("s1", runtime)
        // Session s2 finds the dead attempt s1 left for the runtime and counts it as a strike.
        launch { it.evaluateAttempts(floorSha, "s2") }
        // As the handoff's bootConfirmed does it: after the store is closed.
        RuntimeStore.open(root.resolve(".modulo")).apply { close() }.resetStrikes(runtime)
        // After the reset, this death is again a first strike, so the next launch still finds
        // nothing quarantined and the pointer still names the runtime.
        deadAttempt("s3", runtime)
        launch { it.evaluateAttempts(floorSha, "s4") }
        launch { store -> assertTrue(store.quarantined().isEmpty()); assertEquals(runtime, store.readPointer()?.sha256) }
        // s5 is the runtime's second strike since the reset; the floor also gets two dead
        // attempts, which must not count against it.
        deadAttempt("s5", runtime)
        deadAttempt("f1", floorSha)
        deadAttempt("f2", floorSha)
        launch { store ->
            store.evaluateAttempts(floorSha, "s6")
            assertEquals(setOf(runtime), store.quarantined())
            // Quarantine clears the pointer and moves the object into the quarantine directory
            // instead of deleting it.
            assertNull(store.readPointer())
            assertFalse(Files.exists(store.objectPath(runtime)))
            assertTrue(Files.exists(root.resolve(".modulo/cache/runtime/quarantine/$runtime.jar")))
            assertTrue(store.verifyObject(floorSha), "the floor is never struck")

            val chosen = publish(store, "chosen")
            // The spares get modification times of 1, 2 and 3 seconds, so spare 0 is the oldest.
            val spares = List(3) { age ->
                publish(store, "spare $age").also { Files.setLastModifiedTime(store.objectPath(it), FileTime.fromMillis(1000L * (age + 1))) }
            }
            store.collectGarbage(setOf(chosen, floorSha))
            // Only spares[0] disappears: both protected hashes and the two newest spares remain,
            // so collection removed the oldest unreferenced object first.
            assertEquals(
                setOf(chosen, floorSha, spares[1], spares[2]).map { "$it.jar" }.toSet(),
                Files.list(root.resolve(".modulo/cache/runtime/objects")).use { files -> files.map { it.fileName.toString() }.toList().toSet() },
            )
        }
    }
}
