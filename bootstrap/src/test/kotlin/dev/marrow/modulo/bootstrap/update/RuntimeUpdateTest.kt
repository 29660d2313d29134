/*
 * Drives the bootstrap's private maybeUpdate by reflection against a local HTTP server acting as
 * the update origin. The server answers /api/v0/update with whatever answer holds and serves blobs
 * by path. It counts every request in hits, so tests can check both what was stored and how often
 * the origin was asked. The three tests cover a compat-matched download being published and
 * pointed at, rejected downloads leaving no trace, and the check backoff and skip switches.
 */
package dev.marrow.modulo.bootstrap.update

import com.sun.net.httpserver.HttpServer
import dev.marrow.modulo.bootstrap.ModuloBootstrap
import dev.marrow.modulo.bootstrap.store.RuntimeStore
import dev.marrow.modulo.bootstrap.store.StateFiles
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The update cycle as the bootstrap runs it (`ModuloBootstrap.maybeUpdate`), against an origin inside the test. */
class RuntimeUpdateTest {
    @TempDir
    lateinit var root: Path

    /**
     * Fixed 64-character hashes stand for the running bootstrap and the floor candidate.
     */
    private val own = "b".repeat(64)
    private val floor = "f".repeat(64)
    /**
     * The compat stamp packaged with the bootstrap; an offered bundle is chosen only when its
     * runtime.properties carries this same value.
     */
    private val compat = ModuloBootstrap::class.java.classLoader.getResource("META-INF/modulo/compat")!!.readText().trim()

    private val hits = AtomicInteger()
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it.
     */
    @Volatile private var answer: Pair<Int, String> = 200 to """{"current":true}"""
    private val blobs = mutableMapOf<String, Pair<Int, ByteArray>>()
    /**
     * Port 0 lets the system pick a free port, which update later reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                hits.incrementAndGet()
                val (status, body) = if (it.requestURI.path == "/api/v0/update") answer.first to answer.second.toByteArray()
                    else blobs[it.requestURI.path] ?: (404 to ByteArray(0))
                // A length of -1 tells HttpServer no body follows, which is how 404s and empty
                // blobs are sent.
                it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) it.responseBody.use { out -> out.write(body) }
            }
        }
        start()
    }

    @AfterEach
    fun stop() {
        server.stop(0)
        // The skip property is cleared after each test so it cannot carry over into the next one.
        System.clearProperty(ModuloBootstrap.SKIP_PROPERTY)
    }

    /**
     * Builds a minimal jar holding only runtime.properties with the given compat stamp.
     */
    private fun bundle(stamp: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        JarOutputStream(bytes).use { jar ->
            jar.putNextEntry(JarEntry("META-INF/modulo/runtime.properties"))
            jar.write("compat=$stamp\n".toByteArray())
        }
    }.toByteArray()

    /**
     * StateFiles.sha256 works on a path, so the bytes are first written to a temporary file.
     */
    private fun sha(bytes: ByteArray) = StateFiles.sha256(Files.write(Files.createTempFile(root, "b", ".bin"), bytes))

    /** Offers [bytes] as the runtime half under [hash] and [size]. */
    private fun offer(bytes: ByteArray, hash: String = sha(bytes), size: Long = bytes.size.toLong(), status: Int = 200) {
        blobs["/blobs/r.jar"] = status to bytes
        // The runtime half points at the blob path with the given hash and size; either can be set
        // to disagree with the bytes to test rejection.
        answer = 200 to """{"current":false,"runtime":{"url":"/blobs/r.jar","hash":"$hash","commit":"c1","bytes":$size}}"""
    }

    /** One update cycle through the bootstrap's own `maybeUpdate`; returns the candidate it chose, or null. */
    private fun update(store: RuntimeStore): String? {
        // The origin property is set on each cycle so maybeUpdate asks this server.
        System.setProperty(ModuloBootstrap.ORIGIN_PROPERTY, "http://127.0.0.1:${server.address.port}")
        // Candidate is private, so its single constructor is made accessible; the current
        // candidate is the floor object with origin embedded.
        val candidate = Class.forName("dev.marrow.modulo.bootstrap.ModuloBootstrap\$Candidate").declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(store.objectPath(floor), floor, "embedded")
        val maybeUpdate = ModuloBootstrap::class.java.declaredMethods.single { it.name == "maybeUpdate" }.apply { isAccessible = true }
        // Invoked on the ModuloBootstrap object with the store, a staging area, the floor
        // candidate, own and floor hashes, a mod-jar property map, the root, a session name and
        // the acquisition mode; the result is turned into a string so tests can search it.
        return maybeUpdate.invoke(
            ModuloBootstrap, store, UpdateStaging(root), candidate, own, floor,
            mapOf("hash" to floor, "minecraft" to "26.2"), root, "session", "premain",
        )?.toString()
    }

    /**
     * Returns the recorded failure count, or null when no backoff file exists.
     */
    private fun backoff() = StateFiles.readProperties(root.resolve("cache/runtime/check-backoff"))?.get("failures")

    @Test
    fun `an offered runtime is downloaded, verified, published and pointed only when its compat stamp is the mod jar's`() {
        RuntimeStore.open(root).use { store ->
            val matching = bundle(compat)
            offer(matching)
            // An explicit null half means no update for that half.
            answer = 200 to answer.second.replaceFirst("{", "{\"bootstrap\":null,")
            val chosen = update(store)
            assertTrue(chosen!!.contains("origin=downloaded") && chosen.contains(sha(matching)), chosen)
            assertTrue(store.verifyObject(sha(matching)))
            assertEquals(RuntimeStore.Pointer(sha(matching), "c1", own), store.readPointer())

            // A bundle with another compat stamp is downloaded and stored but not chosen, and the
            // pointer keeps naming the matching bundle.
            val other = bundle("a".repeat(64))
            offer(other)
            assertNull(update(store))
            assertTrue(store.verifyObject(sha(other)), "kept in the pool for a later bootstrap")
            assertEquals(sha(matching), store.readPointer()!!.sha256)
        }
    }

    @Test
    fun `a download that fails its hash, its bound or its status keeps the local candidate and publishes nothing`() {
        RuntimeStore.open(root).use { store ->
            val good = bundle(compat)
            // Three rejections follow: a hash that cannot match, a declared size one byte short of
            // the body, and a 503 status.
            offer(good, hash = "0".repeat(64))
            assertNull(update(store))
            offer(good, size = good.size - 1L)
            assertNull(update(store))
            offer(good, status = 503)
            assertNull(update(store))
            assertFalse(store.verifyObject(sha(good)))
            // The objects directory is empty, so none of the rejected downloads left a file
            // behind.
            assertEquals(listOf<Path>(), Files.list(root.resolve("cache/runtime/objects")).use { it.toList() })
            assertNull(store.readPointer())
            // Download failures do not count toward the check backoff.
            assertEquals("0", backoff())
        }
    }

    @Test
    fun `failed checks back off after three, and skipUpdate or a read-only store never ask the origin`() {
        RuntimeStore.open(root).use { store ->
            answer = 500 to "{}"
            update(store)
            answer = 200 to """{"current":true,"pad":"${"x".repeat(70_000)}"}"""
            update(store)
            answer = 200 to "not json"
            update(store)
            assertEquals("3", backoff())
            assertEquals(3, hits.get())
            // With three failures recorded, the fourth cycle returns null and hits stays at 3, so
            // no request was made.
            assertNull(update(store))
            assertEquals(3, hits.get(), "backoff active: no request")
        }
        // Removing the backoff file resets it, so any further requests could reach the server if
        // nothing else stops them.
        Files.delete(root.resolve("cache/runtime/check-backoff"))
        RuntimeStore.open(root).use { store ->
            RuntimeStore.open(root).use { second ->
                assertFalse(second.locked)
                update(second)
            }
            // The value is written in capitals, and the cycle still makes no request.
            System.setProperty(ModuloBootstrap.SKIP_PROPERTY, "TRUE")
            update(store)
        }
        // hits is still 3 after both cycles, so neither the unlocked store nor the skip property
        // reached the server.
        assertEquals(3, hits.get())
    }
}
