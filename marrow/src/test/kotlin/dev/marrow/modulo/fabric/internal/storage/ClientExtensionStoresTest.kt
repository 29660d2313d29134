/*
 * Tests ClientExtensionStores through withAccess, which opens a fresh store over the temp root for
 * every single action. A value therefore has to outlive closing and reopening to be read back.
 * Data is kept apart by server address, and a data type outside the extension's package namespace
 * is refused.
 */
package dev.marrow.modulo.fabric.internal.storage

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.Codecs
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.content.DataType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ClientExtensionStoresTest {
    @TempDir
    lateinit var root: Path

    private val identity = ExtensionIdentity(PackageId("demo:claims"), BuildId("b1"), TargetSlice.CLIENT)
    private val note = DataType("demo:note", 1, Codecs.STRING)
    private val failures = ArrayList<Throwable>()

    /**
     * Each call builds and closes its own ClientExtensionStores, which acts as a restart. The
     * access is released in finally before use closes the stores, and failures reported to the
     * handler are collected for the last check.
     */
    private fun <T> withAccess(server: String, action: (dev.marrow.modulo.common.content.DataAccess) -> T): T =
        ClientExtensionStores(root) { _, failure -> failures += failure }.use { stores ->
            val opened = stores.accessFor(identity, server, ensureUsable = {})
            try {
                action(opened.access)
            } finally {
                opened.release()
            }
        }

    @Test
    fun dataWrittenIsReadBackAfterAReopenPerServer() {
        withAccess("play.example:25565") { it.set(note, "kept across restarts") }
        // Exactly one entry appears under the root after the first write.
        assertTrue(Files.list(root).use { it.count() } == 1L)

        assertEquals("kept across restarts", withAccess("play.example:25565") { it.get(note) })
        // The same type under another server address has nothing stored.
        assertNull(withAccess("other.example:25565") { it.get(note) })
        withAccess("play.example:25565") { it.remove(note) }
        assertNull(withAccess("play.example:25565") { it.get(note) })
        assertTrue(failures.isEmpty())
    }

    @Test
    fun aTypeOutsideThePackageNamespaceIsRefused() {
        // The namespace "other" differs from the package "demo:claims", so set is expected to
        // throw IllegalStateException.
        val foreign = DataType("other:note", 1, Codecs.STRING)
        assertThrows(IllegalStateException::class.java) { withAccess("play.example:25565") { it.set(foreign, "x") } }
    }
}
