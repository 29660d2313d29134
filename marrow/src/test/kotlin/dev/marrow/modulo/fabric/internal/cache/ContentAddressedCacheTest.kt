/*
 * Exercises ContentAddressedCache under a temp root: begin opens a session that takes numbered
 * chunks, commit checks them against the digest and hands the result to a validator, and inventory
 * and verifiedObject report what is stored. Tests cover resuming a partial download across a
 * reopen, refusing bytes that do not match their digest (at commit and later on disk),
 * least-recently-used eviction under a quota with pinning, and the integrity pass run when a cache
 * opens. store is the shared path for a full write: 1000-byte chunks, then commit.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.random.Random

class ContentAddressedCacheTest {
    @TempDir
    lateinit var root: Path

    /**
     * The validator's body does nothing, so no validation step fails in these tests.
     */
    private val accept = ArtifactValidator { }

    /**
     * Returns chunk index of the given size, with the last chunk cut short at the end of the
     * array: for 2500 bytes and size 1000, index 2 is bytes 2000 until 2500, 500 bytes.
     */
    private fun chunk(bytes: ByteArray, index: Int, size: Int) =
        bytes.copyOfRange(index * size, minOf(bytes.size, (index + 1) * size))

    /**
     * The chunk count rounds up, so 2500 bytes give (2500 + 999) / 1000 = 3 chunks.
     */
    private fun store(cache: ContentAddressedCache, bytes: ByteArray): Path =
        cache.begin(Sha256.of(bytes), bytes.size.toLong(), 1000).use { session ->
            for (index in 0 until (bytes.size + 999) / 1000) session.writeChunk(index, chunk(bytes, index, 1000))
            session.commit(accept)
        }

    @Test
    fun aDownloadResumesFromItsPartialAcrossAReopenAndIsVerified() {
        val bytes = Random.nextBytes(2500)
        val digest = Sha256.of(bytes)
        // The first cache writes chunks 0 and 1, then closes the session and the cache without
        // committing, leaving a partial on disk.
        ContentAddressedCache(root).use { cache ->
            cache.begin(digest, 2500, 1000).use { session ->
                session.writeChunk(0, chunk(bytes, 0, 1000))
                session.writeChunk(1, chunk(bytes, 1, 1000))
            }
        }
        ContentAddressedCache(root).use { cache ->
            val inventory = cache.inventory(digest, 2500)
            // After reopening, the partial is found with two durable contiguous chunks of 1000
            // bytes, so a resumed download only needs chunk 2.
            assertEquals(CacheInventoryState.PARTIAL, inventory.state)
            assertEquals(2, inventory.durableContiguousChunks)
            assertEquals(1000, inventory.chunkBytes)
            val path = cache.begin(digest, 2500, 1000).use { session ->
                assertFalse(session.complete())
                session.writeChunk(2, chunk(bytes, 2, 1000))
                session.commit(accept)
            }
            assertArrayEquals(bytes, Files.readAllBytes(path))
            assertEquals(path, cache.verifiedObject(digest, 2500))
            assertEquals(CacheInventoryState.COMPLETE, cache.inventory(digest, 2500).state)
            // Once an object is complete, begin refuses it instead of opening a new session.
            assertThrows(CacheObjectAlreadyCompleteException::class.java) { cache.begin(digest, 2500, 1000) }
        }
    }

    @Test
    fun bytesThatDoNotMatchTheirDigestAreRefused() {
        val offered = Random.nextBytes(1500)
        // Index 1400 falls in chunk 1 (bytes 1000 until 1500), so the corruption sits in the short
        // final chunk.
        val sent = offered.copyOf().also { it[1400] = (it[1400] + 1).toByte() }
        ContentAddressedCache(root).use { cache ->
            val digest = Sha256.of(offered)
            cache.begin(digest, 1500, 1000).use { session ->
                session.writeChunk(0, chunk(sent, 0, 1000))
                session.writeChunk(1, chunk(sent, 1, 1000))
                // commit hashes what was written against the offered digest; the mismatch throws,
                // and afterwards the object is MISSING, not PARTIAL.
                assertThrows(DigestMismatchException::class.java) { session.commit(accept) }
            }
            assertNull(cache.verifiedObject(digest, 1500))
            assertEquals(CacheInventoryState.MISSING, cache.inventory(digest, 1500).state)
            // A stored object whose bytes changed on disk is no longer served.
            val path = store(cache, offered)
            Files.write(path, sent)
            assertNull(cache.verifiedObject(digest, 1500))
        }
    }

    @Test
    fun theLeastRecentlyUsedUnpinnedObjectIsEvicted() {
        val blobs = List(4) { Random.nextBytes(1000) }
        // A 3000-byte quota holds exactly three 1000-byte blobs, so storing a fourth forces an
        // eviction.
        ContentAddressedCache(root, quotaBytes = 3000).use { cache ->
            val paths = blobs.take(3).map { store(cache, it) }
            // Oldest first: blob 0 (pinned), blob 1, blob 2.
            paths.forEachIndexed { age, path -> Files.setLastModifiedTime(path, FileTime.fromMillis(1_000_000L * (age + 1))) }
            // While the pin is open, blob 0 cannot be evicted even though it is oldest, so
            // eviction falls to blob 1, the next oldest.
            val pin = cache.validatedPin(Sha256.of(blobs[0]), 1000, accept)
            assertTrue(pin is ValidatedPinResult.Valid)
            store(cache, blobs[3])
            assertNotNull(cache.verifiedObject(Sha256.of(blobs[0]), 1000))
            assertNull(cache.verifiedObject(Sha256.of(blobs[1]), 1000))
            assertNotNull(cache.verifiedObject(Sha256.of(blobs[2]), 1000))
            assertNotNull(cache.verifiedObject(Sha256.of(blobs[3]), 1000))
            (pin as ValidatedPinResult.Valid).pin.close()
        }
    }

    @Test
    fun theIntegrityPassAtOpenDropsLeftoversAndRefusesLinks() {
        // The first open creates the partials and objects directories that the files below are
        // written into.
        ContentAddressedCache(root).close()
        // A partial with a 64-character digest-shaped name but no open session, and a stray file
        // among the objects.
        val orphan = root.resolve("partials").resolve("a".repeat(64) + ".part")
        val stray = root.resolve("objects").resolve("leftover.tmp")
        Files.write(orphan, ByteArray(10))
        Files.write(stray, ByteArray(10))
        // Reopening runs the integrity pass, which deletes both files.
        ContentAddressedCache(root).close()
        assertFalse(Files.exists(orphan))
        assertFalse(Files.exists(stray))

        // A symbolic link inside objects, pointing back at the root, makes the constructor throw
        // IOException.
        Files.createSymbolicLink(root.resolve("objects").resolve("link"), root)
        assertThrows(IOException::class.java) { ContentAddressedCache(root) }
    }
}
