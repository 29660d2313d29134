package dev.marrow.modulo.bootstrap.store

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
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

            Files.write(extracted, "damaged".toByteArray())
            store.ensureFloor(sha) { floor.inputStream() }
            assertArrayEquals(floor, Files.readAllBytes(extracted))
        }
    }
}
