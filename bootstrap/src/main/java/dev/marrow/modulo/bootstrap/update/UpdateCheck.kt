package dev.marrow.modulo.bootstrap.update

import dev.marrow.modulo.bootstrap.BootstrapLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.ExecutionException
import java.util.concurrent.Flow
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The update station's two wire operations: the update check and the
 * verified blob download. The client POSTs its census to the origin's
 * `/api/v0/update`; the answer says whether it is current and may describe
 * a bootstrap half, a runtime half, or both.
 *
 * Failure is a thrown exception from inside [check]/[download]; the origin is
 * passed in by the caller.
 */
object UpdateCheck {
    // Deadlines travel with the wire. CHECK_BUDGET caps the whole check from
    // send to parsed body; HEADERS_BUDGET bounds the wait for response headers;
    // IDLE_BUDGET is the no-data watchdog handed to each body stream.
    const val CONNECT_BUDGET_SECONDS = 5L
    const val CHECK_BUDGET_SECONDS = 10L
    const val HEADERS_BUDGET_SECONDS = 10L
    const val IDLE_BUDGET_SECONDS = 10L
    const val STEP_CEILING_SECONDS = 120L

    // Upper limit for one downloaded half: applies when the origin states no
    // blob size, and also caps a stated size.
    const val FALLBACK_HALF_CEILING_BYTES = 16L * 1024 * 1024

    private const val CHECK_RESPONSE_CEILING_BYTES = 65536

    /**
     * One update half, as the origin announces it: where the blob lives, its
     * SHA-256, the commit the digest names, and the byte length when the
     * response stated one. Null when the origin states no size at all; the
     * fallback ceiling then applies.
     */
    data class Half(val url: String, val sha256: String, val commit: String, val sizeBytes: Long?)

    data class Response(
        val current: Boolean,
        val bootstrap: Half?,
        val runtime: Half?,
    )

    /// The check leg: POST the census, parse the one response.
    /// The census is a plain string map.
    /// A non-2xx answer throws [HttpStatusException]; only a successful,
    /// size-bounded, parseable 2xx body yields a Response.
    fun check(
        client: HttpClient,
        origin: URI,
        census: Map<String, String>,
    ): Response {
        val body =
            buildJsonObject {
                census.forEach { (family, commit) -> put(family, JsonPrimitive(commit)) }
            }.toString()
        val req =
            HttpRequest.newBuilder(origin.resolve("/api/v0/update"))
                .timeout(Duration.ofSeconds(CHECK_BUDGET_SECONDS))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build()
        /**
         * The deadline is fixed once, so the header wait and the body drain share the same 10 s.
         */
        val deadline = System.nanoTime() + CHECK_BUDGET_SECONDS * 1_000_000_000L
        val res = awaitHeaders(client, req, deadline, "update check")
        val sink = BoundedBody("update check body", IDLE_BUDGET_SECONDS * 1_000_000_000L, deadline)
        try {
            res.body().subscribe(sink)
            // The sink is subscribed before the status check, so even a non-2xx answer leaves a
            // subscription for the finally block's cancel to close.
            if (res.statusCode() !in 200..299) throw HttpStatusException(res.statusCode())
            val buf = ByteArrayOutputStream()
            sink.drain { chunk ->
                kotlin.check(chunk.remaining() <= CHECK_RESPONSE_CEILING_BYTES - buf.size()) {
                    "check response exceeded $CHECK_RESPONSE_CEILING_BYTES bytes"
                }
                val bytes = ByteArray(chunk.remaining())
                chunk.get(bytes)
                buf.write(bytes)
            }
            return parse(buf.toString(Charsets.UTF_8))
        } finally {
            // Every exit path closes the subscription (parse-throw included).
            sink.cancel()
        }
    }

    /** A non-2xx answer from the update origin. */
    class HttpStatusException(val status: Int) : RuntimeException("update origin answered HTTP $status")

    /// Parse the origin's answer. Tolerant of unknown fields; a missing url or
    /// hash, or a malformed hash, drops THAT HALF, never the answer — a missing
    /// `current` reads as false.
    fun parse(body: String): Response {
        val root = Json.parseToJsonElement(body).jsonObject
        /**
         * Only the exact text "true" reads as true. "TRUE", "1" or a non-boolean value reads as
         * false, while the JSON string "true" also counts.
         */
        val current = root["current"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        val bootstrap = root["bootstrap"]?.takeIf { it !is JsonNull }?.jsonObject?.let { half(it) }
        val runtime = root["runtime"]?.takeIf { it !is JsonNull }?.jsonObject?.let { half(it) }
        return Response(current, bootstrap, runtime)
    }

    private fun half(o: JsonObject): Half? {
        val url = o["url"]?.jsonPrimitive?.content ?: return null
        val hash = o["hash"]?.jsonPrimitive?.content ?: return null
        // A half whose hash is anything but lowercase hex can never match a
        // streamed digest — drop it as a unit.
        if (!Regex("[0-9a-f]{64}").matches(hash)) {
            BootstrapLog.warn("check response carries a malformed hash; half ignored")
            return null
        }
        // A missing commit becomes "". A missing or non-numeric `bytes` becomes null, which means
        // the fallback ceiling applies.
        return Half(url, hash, o["commit"]?.jsonPrimitive?.content ?: "", o["bytes"]?.jsonPrimitive?.content?.toLongOrNull())
    }

    /**
     * Download one proposed blob into [targetDir], re-hashing the bytes AS THEY
     * STREAM. Returns the temp file on a match; on ANY mismatch/overflow/stall
     * the temp is deleted and the failure propagates.
     *
     * [sizeBytes] is the origin's stated length when it gave one; it sets the
     * stream cap, clamped to [FALLBACK_HALF_CEILING_BYTES], and its absence
     * applies [FALLBACK_HALF_CEILING_BYTES].
     */
    fun download(
        client: HttpClient,
        url: String,
        expectedSha256: String,
        sizeBytes: Long?,
        deadlineNanos: Long,
        targetDir: Path,
    ): Path {
        // A stated 20 MiB gives a 16 MiB cap, and a stated 1000 gives 1000. A missing size gives
        // 16 MiB.
        val cap = sizeBytes?.coerceAtMost(FALLBACK_HALF_CEILING_BYTES) ?: FALLBACK_HALF_CEILING_BYTES
        val remaining = deadlineNanos - System.nanoTime()
        // A deadline that is already past fails here, before any request or temp file exists.
        kotlin.check(remaining > 0) { "update budget exhausted before the download began" }

        val req =
            HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(HEADERS_BUDGET_SECONDS))
                .GET()
                .build()
        // Headers must arrive within 10 s and also within the caller's overall deadline, whichever
        // is sooner.
        val headersDeadline = minOf(deadlineNanos, System.nanoTime() + HEADERS_BUDGET_SECONDS * 1_000_000_000L)
        val res = awaitHeaders(client, req, headersDeadline, "blob download")
        val sink = BoundedBody("blob download", IDLE_BUDGET_SECONDS * 1_000_000_000L, deadlineNanos)
        try {
            res.body().subscribe(sink)
            if (res.statusCode() !in 200..299) throw HttpStatusException(res.statusCode())

            // Stream the blob to a file, digesting in flight, instead of
            // holding it in memory.
            Files.createDirectories(targetDir)
            val tmp = Files.createTempFile(targetDir, "download", ".tmp")
            try {
                val md = MessageDigest.getInstance("SHA-256")
                var total = 0L
                Files.newOutputStream(tmp).use { out ->
                    val chan = Channels.newChannel(out)
                    sink.drain { chunk ->
                        total += chunk.remaining()
                        // The total is checked before the write, so a chunk that crosses the cap
                        // never reaches the file.
                        kotlin.check(total <= cap) { "download exceeded its $cap byte bound" }
                        // Hash a view, write the chunk: the same bytes, one pass.
                        md.update(chunk.duplicate())
                        // A channel write may take only part of the buffer, so the loop runs until
                        // the chunk is empty.
                        while (chunk.hasRemaining()) chan.write(chunk)
                    }
                }
                val streamed = HexFormat.of().formatHex(md.digest())
                // HexFormat.of() emits lowercase, which matches the lowercase-only hash accepted
                // by half().
                kotlin.check(streamed == expectedSha256) {
                    "downloaded blob digest mismatch: expected $expectedSha256, streamed $streamed"
                }
                return tmp
            } catch (t: Throwable) {
                // Delete the temp on ANY failure, then rethrow.
                // A cleanup failure must not REPLACE the real download failure —
                // fold it as a suppressed cause so the diagnosis survives.
                try {
                    Files.deleteIfExists(tmp)
                } catch (e: IOException) {
                    t.addSuppressed(e)
                }
                // The original failure is rethrown after cleanup, carrying any delete error as a
                // suppressed cause.
                throw t
            }
        } finally {
            sink.cancel()
        }
    }

    /**
     * With NORMAL, redirects are followed except from HTTPS to HTTP.
     */
    fun newClient(): HttpClient =
        HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(CONNECT_BUDGET_SECONDS))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()

    /// `sendAsync` + an await bounded by [deadlineNanos]: on expiry the send
    /// is cancelled and a [BoundedBody.Stall] is thrown; an interrupt cancels
    /// the send and restores the interrupt flag; an execution failure rethrows
    /// its cause.
    private fun awaitHeaders(
        client: HttpClient,
        request: HttpRequest,
        deadlineNanos: Long,
        phase: String,
    ): HttpResponse<Flow.Publisher<List<ByteBuffer>>> {
        val future = client.sendAsync(request, HttpResponse.BodyHandlers.ofPublisher())
        // The remaining time is measured after sendAsync, so the time spent starting the send
        // counts against the budget.
        val remainingNanos = deadlineNanos - System.nanoTime()
        if (remainingNanos <= 0) {
            // Cancelling the future here keeps an expired budget from leaving the send running.
            future.cancel(true)
            throw BoundedBody.Stall(phase + " headers", 0, "total budget exhausted")
        }
        return try {
            future.get(remainingNanos, TimeUnit.NANOSECONDS)
        } catch (e: TimeoutException) {
            future.cancel(true)
            // The message reports whole seconds, so for example 9.8 s reads as 9 s.
            throw BoundedBody.Stall(phase + " headers", 0, "no response for ${remainingNanos / 1_000_000_000L} s")
        } catch (e: InterruptedException) {
            future.cancel(true)
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // Throwing the cause directly lets callers see the underlying IO or HTTP failure
            // instead of the wrapper.
            throw (e.cause ?: e)
        }
    }
}
