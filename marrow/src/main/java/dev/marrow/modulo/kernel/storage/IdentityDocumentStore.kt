package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.common.content.DataAccess
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds the kernel envelope documents per `(owner, identity)`, each one an [EnvelopeDocument] over its
 * own [BoundedEnvelopeStore], and keeps every owner's resident documents and bytes within their caps
 * where it can. Flush faults surface through [reportFailure].
 */
class IdentityDocumentStore(
    private val root: () -> Path,
    private val reportFailure: (String, Throwable) -> Unit,
    private val maximumResidentDocuments: Int = 1024,
    private val maximumResidentBytes: Int = 16 * 1024 * 1024,
    flusher: Executor? = null,
    threadName: String = "modulo-document-flush",
) : AutoCloseable {
    private companion object {

        /** How long [close] waits for the owned flusher to drain before forcing it down. */
        const val CLOSE_DRAIN_SECONDS = 10L

        /** An owner is swept once its accrued growth reaches `maximumResidentBytes / GROWTH_SWEEP_DIVISOR`. */
        const val GROWTH_SWEEP_DIVISOR = 8
    }

    private val ownedFlusher: ExecutorService? =
        when {
            flusher == null ->
                Executors.newSingleThreadExecutor(
                    Thread.ofPlatform()
                        .daemon()
                        .name(threadName, 0)
                        .factory(),
                )

            else -> null
        }
    /**
     * Never fails: ownedFlusher is created exactly when no flusher is passed in.
     */
    private val flusher = flusher ?: checkNotNull(ownedFlusher)
    private val registry = HashMap<String, OwnedDocuments>()

    /** Identities between [beginSession] and [endSession]; their documents are never dropped. */
    private val liveIdentities = HashSet<UUID>()
    private var clock = 0L

    /** Accrued growth per owner that triggers a sweep — see [GROWTH_SWEEP_DIVISOR]. */
    private val growthSweepBytes = (maximumResidentBytes / GROWTH_SWEEP_DIVISOR).toLong()

    fun accessFor(
        owner: String,
        ownerNamespace: String,
        identity: UUID,
        ensureUsable: () -> Unit,
    ): DataAccess =
        EnvelopeDataAccess(ownerNamespace, ensureUsable) { documentFor(owner, identity) }

    /**
     * [identity] entered the game: it is marked live and each of its resident documents is
     * revalidated against disk. A conflicted document is reported through [reportFailure].
     */
    fun beginSession(identity: UUID) {
        // Residents are collected under the lock, but revalidated outside it so disk reads never
        // hold up other registry users.
        val residents =
            synchronized(registry) {
                liveIdentities += identity
                registry.mapNotNull { (owner, owned) -> owned.documents[identity]?.document?.let { owner to it } }
            }
        for ((owner, document) in residents) {
            when (document.revalidate()) {
                EnvelopeDocument.Revalidation.CONFLICTED -> reportFailure(
                    "modulo document $owner/$identity changed outside modulo while modulo edits " +
                        "were pending; $identity is refused this document until the conflict is " +
                        "resolved and the server restarts",
                    ConflictingDocumentException("document $owner/$identity is conflicted"),
                )

                EnvelopeDocument.Revalidation.DISCARDED,
                EnvelopeDocument.Revalidation.UNCHANGED,
                -> Unit
            }
        }
    }

    /** [identity] left the game; its documents may be dropped again by later sweeps. */
    fun endSession(identity: UUID) {
        // This does not sweep; the identity's documents stay until the owner is next checked.
        synchronized(registry) { liveIdentities -= identity }
    }

    /** Synchronously flushes every held document; faults reach [reportFailure]. */
    fun flushAllContained() {
        // The list is taken under the lock and flushed outside it, so slow flushes do not block
        // lookups.
        val documents =
            synchronized(registry) { registry.values.flatMap { owned -> owned.documents.values.map { it.document } } }
        for (document in documents) {
            document.flushNowContained()
        }
    }

    /**
     * Shuts down the owned flusher, waiting at most [CLOSE_DRAIN_SECONDS] for it to drain, then
     * flushes every held document.
     */
    override fun close() {
        // Only a flusher this store created is shut down; a supplied one keeps running.
        ownedFlusher?.run {
            shutdown()
            try {
                if (!awaitTermination(CLOSE_DRAIN_SECONDS, TimeUnit.SECONDS)) shutdownNow()
            } catch (_: InterruptedException) {
                shutdownNow()
                // Restores the interrupt status swallowed by the catch.
                Thread.currentThread().interrupt()
            }
        }
        // Runs after the flusher has stopped, so the final flush happens on the calling thread.
        flushAllContained()
    }

    private fun documentFor(
        owner: String,
        identity: UUID,
    ): EnvelopeDocument {
        synchronized(registry) {
            registry[owner]?.documents[identity]?.let {
                // clock only increases, so the smallest lastUse marks the least recently used
                // document.
                clock++
                it.lastUse = clock
                return it.document
            }
        }
        // The path is resolved outside the lock, so another thread may insert the same document
        // meanwhile. getOrPut below then returns that one, and only the inserting thread sees
        // created set.
        val path = root().resolve(owner).resolve("$identity.dat")
        var created = false
        val resident =
            synchronized(registry) {
                val owned = registry.getOrPut(owner) { OwnedDocuments() }
                val resident =
                    owned.documents.getOrPut(identity) {
                        created = true
                        Resident(newDocument(owner, identity, path))
                    }
                clock++
                resident.lastUse = clock
                resident
            }
        if (created) {
            // A new document may push the owner over its caps; bring it back under bound now,
            // sparing the document being returned.
            enforceResidentBound(owner, protecting = identity)
        }
        return resident.document
    }

    private fun newDocument(
        owner: String,
        identity: UUID,
        path: Path,
    ) = EnvelopeDocument(
        label = "$owner/$identity",
        store = BoundedEnvelopeStore(path),
        flusher = flusher,
        reportFailure = reportFailure,
        reportGrowth = { growth -> observeGrowth(owner, growth) },
    )

    /**
     * Growth accrues per owner across all of its documents. Once the accrued growth reaches
     * [growthSweepBytes] it is reset and the whole owner is checked against its caps.
     */
    private fun observeGrowth(
        owner: String,
        growth: Int,
    ) {
        val sweep =
            synchronized(registry) {
                // Growth reported for an owner with no registry entry is ignored.
                val owned = registry[owner] ?: return
                owned.growthSinceSweep += growth
                // The counter is reset, not reduced, so growth past the threshold is not carried
                // over. With the defaults the threshold is 16 MiB / 8 = 2,097,152 bytes.
                if (owned.growthSinceSweep >= growthSweepBytes) {
                    owned.growthSinceSweep = 0
                    true
                } else {
                    false
                }
            }
        if (sweep) enforceResidentBound(owner, protecting = null)
    }

    /**
     * Drops least-recently-used resident documents until the owner fits its document and byte caps,
     * or nothing droppable remains, in which case the owner may exceed the caps. Documents of live
     * identities and [protecting] are never nominated; a document that refuses to retire through
     * [EnvelopeDocument.retireIfClean] is skipped for the rest of the sweep.
     */
    private fun enforceResidentBound(
        owner: String,
        protecting: UUID?,
    ) {
        // Each pass either removes a victim or adds it here, so the loop always ends, and a dirty
        // document is never nominated twice in one sweep.
        val undroppable = HashSet<UUID>()
        synchronized(registry) {
            val owned = registry[owner] ?: return
            while (true) {
                // The protected document counts even when it is not resident yet, so a freshly
                // created document already weighs against the document cap.
                val residents = owned.documents.count { (id, resident) -> resident.document.isResident() || id == protecting }
                val bytes = owned.documents.values.sumOf { it.document.getResidentBytes() }
                if (residents <= maximumResidentDocuments && bytes <= maximumResidentBytes) return
                val victim =
                    owned.documents.entries.filter { (id, resident) ->
                        resident.document.isResident() && id != protecting && id !in liveIdentities && id !in undroppable
                    }.minByOrNull { it.value.lastUse }
                        ?: return
                if (victim.value.document.retireIfClean()) {
                    owned.documents.remove(victim.key)
                } else {
                    // Not clean: keep it and stop nominating it in this sweep.
                    undroppable += victim.key
                }
            }
        }
    }

    private class OwnedDocuments {
        val documents = HashMap<UUID, Resident>()
        var growthSinceSweep = 0L
    }

    private class Resident(
        val document: EnvelopeDocument,
    ) {
        var lastUse = 0L
    }
}
