package dev.marrow.modulo.fabric.internal.storage

import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.kernel.storage.BoundedEnvelopeStore
import dev.marrow.modulo.kernel.storage.EnvelopeDataAccess
import dev.marrow.modulo.kernel.storage.EnvelopeDocument
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Lifecycle owner for client extension document stores.
 *
 * Stores are bound to a server identity, so one client can hold stores for several servers
 * without mixing them. Document writes run on a single shared flusher, and off-thread document
 * errors are reported through the supplied containment callback.
 */
internal class ClientExtensionStores(
    private val root: Path,
    private val reportFailure: (String, Throwable) -> Unit,
) : AutoCloseable {
    class Opened(
        val access: DataAccess,
        internal val release: () -> Unit,
    )

    /** A resident document and the package holds borrowing it. */
    private class Held(
        val document: EnvelopeDocument,
    ) {
        /**
         * This is changed only inside the map's compute functions for its key, which serialise
         * updates per key.
         */
        var holders: Int = 0
    }

    private val documents = ConcurrentHashMap<String, Held>()

    private val flusher: ExecutorService =
        Executors.newSingleThreadExecutor(
            Thread
                .ofPlatform()
                .daemon(true)
                .name("modulo-client-data-flush", 0)
                .factory(),
        )

    fun accessFor(
        identity: ExtensionIdentity,
        serverIdentity: String,
        ensureUsable: () -> Unit,
    ): Opened {
        // This is the text before the first ':', or the whole id if there is none. For example,
        // "abc:def" gives "abc".
        val namespace = identity.packageId.value.substringBefore(':')
        val key = "${hash(serverIdentity)}/${identity.packageId.value}"
        // Creating the entry and counting the hold happen in one atomic compute, so a concurrent
        // release cannot retire the document before this grant is counted.
        documents
            .compute(key) { _, held ->
                (held ?: Held(open(key, serverIdentity, identity))).also { it.holders += 1 }
            }!!
            .document
            .apply {
                when (revalidate()) {
                    // A conflict is reported, but the grant is still returned.
                    EnvelopeDocument.Revalidation.CONFLICTED ->
                        reportFailure(
                            "modulo client store $key changed outside modulo while modulo edits " +
                                "were pending; this extension's store is refused until the " +
                                "conflict is resolved and the client restarts",
                            IllegalStateException("client store $key is conflicted"),
                        )

                    EnvelopeDocument.Revalidation.UNCHANGED,
                    EnvelopeDocument.Revalidation.DISCARDED,
                    -> Unit
                }
            }
        // The document is re-resolved by key on every operation rather than captured here. The
        // deferred release retires an idle key, and a later load of the same key must land on the
        // document that is resident then, never on one this grant still remembered from before.
        val access =
            EnvelopeDataAccess(
                ownerNamespace = namespace,
                ensureUsable = ensureUsable,
                document = { current(key, serverIdentity, identity) },
            )
        return Opened(
            access = access,
            release = { release(key) },
        )
    }

    /**
     * This re-resolves or reopens the document without adding a hold.
     */
    private fun current(
        key: String,
        serverIdentity: String,
        identity: ExtensionIdentity,
    ): EnvelopeDocument =
        documents
            .computeIfAbsent(key) { Held(open(key, serverIdentity, identity)) }
            .document

    /**
     * Drops one hold. Only the release that takes the last holder flushes the document, and then
     * retires it if it is clean or no longer resident. The document is not closed here, since its
     * flusher is shared by every store.
     */
    private fun release(key: String) {
        val retired =
            documents.computeIfPresent(key) { _, held ->
                held.holders -= 1
                held
            }
                ?: return
        // Only the release that brings the count to zero goes on to flush. Any other release
        // returns after dropping its hold.
        if (retired.holders != 0) return
        retired.document.flushNowContained()
        // Between the first update and this one, another grant may have taken a hold or the key
        // may have been replaced. So retire only if the same instance is still here with no
        // holders.
        documents.computeIfPresent(key) { _, held ->
            if (held !== retired || held.holders > 0) return@computeIfPresent held
            // A dirty document that is still resident stays in the map, so its pending edits are
            // not dropped with the entry.
            if (held.document.retireIfClean() || !held.document.isResident()) {
                null
            } else {
                held
            }
        }
    }

    private fun open(
        key: String,
        serverIdentity: String,
        identity: ExtensionIdentity,
    ): EnvelopeDocument {
        // The ':' becomes '.', so "abc:def" is stored as "abc.def.bin" under the server's digest
        // directory.
        val path =
            root
                .resolve(hash(serverIdentity))
                .resolve(identity.packageId.value.replace(':', '.') + ".bin")
        return EnvelopeDocument(
            label = key,
            store = BoundedEnvelopeStore(path),
            flusher = flusher,
            reportFailure = reportFailure,
        )
    }

    /** Flushes every resident document on the calling thread, without tearing anything down. */
    fun flushAllContained() {
        documents.values.forEach { it.document.flushNowContained() }
    }

    /**
     * Shuts the shared flusher down, waiting at most a bounded interval, then flushes every
     * resident document on the calling thread. A write that is still running when the wait
     * expires is interrupted, not waited for, so the timeout is not soft.
     */
    override fun close() {
        flusher.shutdown()
        try {
            if (!flusher.awaitTermination(CLOSE_DRAIN_SECONDS, TimeUnit.SECONDS)) flusher.shutdownNow()
        } catch (_: InterruptedException) {
            flusher.shutdownNow()
            // This restores the interrupt status that the caught exception cleared.
            Thread.currentThread().interrupt()
        }
        // This runs after the flusher has stopped, so the final writes happen on the closing
        // thread.
        flushAllContained()
    }

    // Stores are keyed by server identity. The digest folds an arbitrary name into one
    // fixed-width path segment.
    private fun hash(serverIdentity: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The 32 digest bytes become 64 lowercase hex characters, two per byte.
        return digest.digest(serverIdentity.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    private companion object {
        /** Seconds [close] waits for the shared flusher to drain before interrupting it. */
        const val CLOSE_DRAIN_SECONDS = 10L
    }
}
