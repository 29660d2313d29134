/*
 * Keeps one lazily created EnvelopeDocument per pair of server identity and extension package, in
 * a concurrent map keyed by the SHA-256 hex of the server identity plus the package id. Each
 * document sits on a bounded file under root/<server hash>/ and is capped by the CLIENT scope
 * limits. All documents share one daemon flush thread. accessFor revalidates the document on every
 * call before handing out an EnvelopeDataAccess over it. close stops the flush thread with a
 * bounded wait, then flushes whatever is still pending on the calling thread.
 */
package dev.marrow.modulo.fabric.internal.storage

import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataScope
import dev.marrow.modulo.kernel.storage.BoundedEnvelopeStore
import dev.marrow.modulo.kernel.storage.EnvelopeDataAccess
import dev.marrow.modulo.kernel.storage.EnvelopeDocument
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One isolated store per server identity and extension package. */
class ClientExtensionStores(
    private val root: Path,
    private val reportFailure: (String, Throwable) -> Unit,
) : AutoCloseable {
    /**
     * Keyed "<64 hex chars>/<package id>", so the same package under two servers gets two separate
     * documents.
     */
    private val documents = ConcurrentHashMap<String, EnvelopeDocument>()
    /**
     * A single daemon thread runs every document's queued flushes one at a time and does not keep
     * the JVM alive on exit.
     */
    private val flusher = Executors.newSingleThreadExecutor(
        Thread.ofPlatform().daemon(true).name("modulo-client-data-flush", 0L).factory(),
    )

    fun accessFor(
        identity: ExtensionIdentity,
        serverIdentity: String,
        ensureUsable: () -> Unit,
    ): DataAccess {
        // Takes the text before the first ':', so "foo:bar" gives "foo"; an id without ':' is used
        // whole.
        val namespace = identity.packageId.value.substringBefore(':')
        val key = hash(serverIdentity) + "/" + identity.packageId.value
        // computeIfAbsent makes concurrent callers with the same key share one document, created
        // only once.
        val document = documents.computeIfAbsent(key) {
            createDocument(key, serverIdentity, identity)
        }
        // Runs on every call, including for documents already in the map, so changes made to the
        // file outside modulo are noticed on the next access.
        when (document.revalidate()) {
            // The conflict is only reported here; access is still returned below.
            EnvelopeDocument.Revalidation.CONFLICTED -> reportFailure(
                "modulo client store $key changed outside modulo while modulo edits were pending; " +
                    "this extension's store is refused until the conflict is resolved and the client restarts",
                IllegalStateException("client store $key is conflicted"),
            )
            EnvelopeDocument.Revalidation.UNCHANGED,
            EnvelopeDocument.Revalidation.DISCARDED,
            -> Unit
        }
        // The supplier returns the same cached document each time it is asked.
        return EnvelopeDataAccess(namespace, ensureUsable) { document }
    }

    /**
     * Flushes the pending state of every open client store through
     * [EnvelopeDocument.flushNowContained].
     */
    fun flushAllContained() {
        documents.values.forEach { it.flushNowContained() }
    }

    override fun close() {
        flusher.shutdown()
        // Bounded wait for queued flushes; the remaining state is flushed on this thread afterwards.
        try {
            // If queued flushes outlast CLOSE_DRAIN_SECONDS, the executor is interrupted and the
            // final flush below covers what was left.
            if (!flusher.awaitTermination(CLOSE_DRAIN_SECONDS, TimeUnit.SECONDS)) flusher.shutdownNow()
        } catch (cause: InterruptedException) {
            flusher.shutdownNow()
            // Restores the interrupt flag that the catch cleared, so callers can still see it.
            Thread.currentThread().interrupt()
        }
        // Runs after the executor has stopped, so no queued flush overlaps these calls.
        flushAllContained()
    }

    /**
     * Lowercase hex with two characters per byte, so always 64 characters; the same hash names
     * both the key prefix and the directory.
     */
    private fun hash(serverIdentity: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(serverIdentity.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun createDocument(
        key: String,
        serverIdentity: String,
        identity: ExtensionIdentity,
    ): EnvelopeDocument {
        // Package "foo:bar" becomes the file "foo.bar.bin" inside the server's hash directory.
        val path = root.resolve(hash(serverIdentity))
            .resolve(identity.packageId.value.replace(':', '.') + ".bin")
        return EnvelopeDocument(
            key = key,
            store = BoundedEnvelopeStore(
                path,
                DataScope.CLIENT.maximumBytes,
                DataScope.CLIENT.maximumEntries,
            ),
            flusher = flusher,
            maximumEntries = DataScope.CLIENT.maximumEntries,
            maximumBytes = DataScope.CLIENT.maximumBytes,
            reportFailure = reportFailure,
        )
    }

    private companion object {
        const val CLOSE_DRAIN_SECONDS = 10L
    }
}
