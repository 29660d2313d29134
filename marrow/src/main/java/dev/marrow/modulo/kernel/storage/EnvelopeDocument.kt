package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.kernel.storage.BoundedEnvelopeStore.StoreStamp
import dev.marrow.modulo.kernel.storage.BoundedEnvelopeStore.StoredEnvelope
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * An in-memory document of keyed envelopes backed by a [BoundedEnvelopeStore].
 *
 * Each document lazy-loads its file on first touch and then serves every read and write from memory. A mutation
 * updates the resident map and returns **without touching the disk**; the latest resident state is then flushed
 * off the caller's thread through [flusher] — one flush in flight at a time, conflated to the newest map, each
 * write going through [BoundedEnvelopeStore.writeExpecting]. A [ConflictingEnvelopeStoreException] is terminal
 * for the document. A mutation that grows the stored bytes is reported through [reportGrowth]; [reportFailure]
 * surfaces flush and re-check failures; [retireIfClean] drops an idle, clean document without discarding an
 * un-persisted mutation.
 *
 * Each document also keeps a [BoundedEnvelopeStore.stamp] taken at load and after every successful flush.
 * [revalidate] re-stamps so a resident document notices a replacement made outside modulo instead of serving
 * stale state or overwriting the foreign file. Only a clean resident state is dropped there; one holding
 * un-persisted edits becomes terminally conflicted.
 */
internal class EnvelopeDocument(
    /** Name used in error messages. */
    private val label: String,
    private val store: BoundedEnvelopeStore,
    private val flusher: Executor,
    /** Failure sink for flush and re-check failures. */
    private val reportFailure: (message: String, error: Throwable) -> Unit,
    /** Sink for the byte growth of a mutation that enlarged the resident document. */
    private val reportGrowth: (Int) -> Unit = {},
) {
    // Lock order is always flushMonitor before monitor; monitor guards every field below,
    // flushMonitor serializes store writes and stamp re-checks.
    private val monitor = Any()
    private val flushMonitor = ReentrantLock()

    /** Lazy load checkpoint: `null` until the first touch. */
    private var entries: LinkedHashMap<String, StoredEnvelope>? = null

    /** Exactly the summed [BoundedEnvelopeStore.entrySize] of [entries] — maintained on each mutation, so
     *  [getResidentBytes] never scans the map. */
    private var entryBytes: Int = 0

    /** A load failure is terminal and cached: the store refuses loudly rather than presenting an empty map over
     *  unreadable data (which a later flush would then overwrite). `entries` stays `null` while this is set. */
    private var loadFailure: Throwable? = null

    /** Terminal conflict message, set by a conflicting flush or revalidation. The resident state is dropped and
     *  every later access refuses. */
    private var conflict: String? = null

    /** The cross-process stamp of the last bytes this document loaded or wrote. */
    private var stamp: StoreStamp? = null

    /** The conflation machine: at most one flush worker in flight, always flushing the newest resident map. */
    private var flushInFlight = false
    // Set by each mutation and cleared when publish snapshots the map, not when the write
    // finishes, so a mutation landing during a write is seen by the next pass.
    private var dirty = false

    // Caller must hold monitor. Retired and conflict are checked first because both leave entries
    // null, which would otherwise look like an unloaded document and trigger a reload.
    private fun loadedEntries(): LinkedHashMap<String, StoredEnvelope> {
        if (retired) throw RetiredDocumentException("modulo data document $label was retired")
        conflict?.let { throw ConflictingDocumentException(it) }
        entries?.let { return it }
        loadFailure?.let { throw IllegalStateException("modulo data document $label refused to load", it) }
        // The checkpoint is only committed on success; a failed load is cached as a refusal, keeping any stamp
        // taken before the failure.
        var beforeLoad: StoreStamp? = null
        try {
            // The stamp is taken before loading, so a replacement between the two leaves an older
            // stamp, and revalidate later discards rather than missing the change.
            beforeLoad = store.stamp()
            // A missing file loads as an empty document.
            val loaded = store.load() ?: emptyMap()
            val fresh = LinkedHashMap(loaded)
            entryBytes = fresh.entries.sumOf { (id, envelope) -> BoundedEnvelopeStore.entrySize(id, envelope) }
            stamp = beforeLoad
            entries = fresh
            return fresh
        } catch (error: Exception) {
            loadFailure = error
            // Keeping the pre-failure stamp lets revalidate notice when the unreadable file
            // changes, drop the cached refusal and allow a retry.
            stamp = beforeLoad
            throw IllegalStateException("modulo data document $label refused to load", error)
        }
    }

    // --- resident I/O --------------------------------------------------------------------

    /** True once this document holds loaded state or a cached terminal failure. */
    fun isResident(): Boolean = synchronized(monitor) { entries != null || loadFailure != null || conflict != null }

    /** The resident map's byte footprint (map header plus every entry's [BoundedEnvelopeStore.entrySize]), maintained
     *  on mutation and never scanned here: 0 when nothing is loaded. */
    fun getResidentBytes(): Int = synchronized(monitor) {
        val resident = entries
        if (resident == null) 0 else BoundedEnvelopeStore.headerSize(resident.size) + entryBytes
    }

    fun read(id: String): StoredEnvelope? = synchronized(monitor) { loadedEntries()[id] }

    fun write(id: String, envelope: StoredEnvelope) {
        val dispatch: Boolean
        val growth: Int
        synchronized(monitor) {
            val table = loadedEntries()
            val previous = table[id]
            // The header size depends on the entry count, so only a new id grows it; the sum is
            // kept in Long to avoid Int overflow.
            val entriesAfter = table.size + if (previous == null) 1 else 0
            val totalBefore = BoundedEnvelopeStore.headerSize(table.size) + entryBytes
            val nextEntryBytes = entryBytes.toLong() -
                (previous?.let { BoundedEnvelopeStore.entrySize(id, it) } ?: 0) +
                BoundedEnvelopeStore.entrySize(id, envelope)
            val totalAfter = BoundedEnvelopeStore.headerSize(entriesAfter) + nextEntryBytes
            table[id] = envelope
            entryBytes = nextEntryBytes.toInt()
            dispatch = markDirtyLocked()
            // Replacing an entry of 50 bytes with one of 30 gives -20, which is not reported; only
            // positive growth reaches reportGrowth.
            growth = (totalAfter - totalBefore).toInt()
        }
        // Dispatch runs outside monitor: with a same-thread executor, flushUntilClean would take
        // flushMonitor while monitor is held, inverting the lock order.
        if (dispatch) dispatchFlush()
        if (growth > 0) reportGrowth(growth)
    }

    fun delete(id: String): Boolean {
        val dispatch = synchronized(monitor) {
            val table = loadedEntries()
            // An absent id changes nothing, so no flush is scheduled.
            val removed = table.remove(id) ?: return false
            entryBytes -= BoundedEnvelopeStore.entrySize(id, removed)
            markDirtyLocked()
        }
        if (dispatch) dispatchFlush()
        return true
    }

    // --- epoch revalidation --------------------------------------------------------------

    /** What [revalidate] found about the document's on-disk identity. */
    enum class Revalidation {
        /** Still the bytes this document loaded or wrote, or no checkpoint to revalidate. */
        UNCHANGED,

        /** The file changed while the resident state held no un-persisted edit: the checkpoint was dropped, so
         *  the next access re-reads the file instead of serving pre-change memory. */
        DISCARDED,

        /** The document is terminally conflicted: the file changed while memory held un-persisted edits, or an
         *  earlier conflict was already recorded. */
        CONFLICTED,
    }

    /**
     * Re-checks the document's on-disk identity, so an idle resident document notices a replacement made outside
     * modulo instead of serving stale state or overwriting the foreign file. [UNCHANGED] when nothing is loaded,
     * when a flush currently holds the document, when the stamp still matches, or when the recheck itself fails
     * (reported, and the next call re-validates). [DISCARDED] drops a clean checkpoint. [CONFLICTED] marks the
     * document conflicted: the next access refuses via [ConflictingDocumentException].
     */
    fun revalidate(): Revalidation {
        // tryLock avoids blocking behind disk I/O and never compares against a stamp that a write
        // in progress is about to replace.
        if (!flushMonitor.tryLock()) return Revalidation.UNCHANGED
        try {
            synchronized(monitor) {
                if (conflict != null) return Revalidation.CONFLICTED
                // A cached load failure counts as resident, so a changed file can clear it.
                if (entries == null && loadFailure == null) return Revalidation.UNCHANGED
                val current = try {
                    store.stamp()
                } catch (error: IOException) {
                    reportFailure("modulo data document $label could not be re-checked on disk", error)
                    return Revalidation.UNCHANGED
                }
                if (current == stamp) return Revalidation.UNCHANGED
                // Holding flushMonitor means no snapshot is mid-write, so dirty alone tells
                // whether memory holds edits the file lacks.
                if (dirty) {
                    conflictLocked(
                        "modulo data document $label changed outside modulo while modulo edits were still " +
                            "pending; refusing so neither edit is silently lost",
                    )
                    return Revalidation.CONFLICTED
                }
                dropLocked()
                return Revalidation.DISCARDED
            }
        } finally {
            flushMonitor.unlock()
        }
    }

    // --- flush ----------------------------------------------------------------------------

    /**
     * Retires an idle document: drops its resident state **only** when that is lossless — no terminal conflict,
     * nothing un-flushed (`dirty`), no flush in flight (`flushInFlight`), not already retired, and something
     * loaded. Returns `true` when the document was retired by this call (its state dropped, marked so any further
     * access refuses); `false` otherwise, including when a flush holds the document.
     */
    fun retireIfClean(): Boolean {
        if (!flushMonitor.tryLock()) return false
        try {
            synchronized(monitor) {
                // flushInFlight can be true with flushMonitor free, between worker passes or
                // before the worker starts; dropping then could lose its pass.
                if (conflict != null || dirty || flushInFlight || retired) return false
                if (entries == null && loadFailure == null) return false
                dropLocked()
                // Unlike a revalidate discard, retirement is permanent: loadedEntries refuses
                // instead of reloading.
                retired = true
                return true
            }
        } finally {
            flushMonitor.unlock()
        }
    }

    /** True once [retireIfClean] dropped this document — any later access refuses with
     *  [RetiredDocumentException]. */
    private var retired = false

    /**
     * Writes the newest resident map, CONTAINING any failure. A [ConflictingEnvelopeStoreException] is terminal —
     * pending edits are refused and future accesses throw the conflict — and every other failure keeps them
     * `dirty` (unless already conflicted) for a later retry. Never throws.
     */
    fun flushNowContained() {
        try {
            publish(releasingWorker = false)
        } catch (error: ConflictingEnvelopeStoreException) {
            synchronized(monitor) { conflictLocked(error.message ?: "conflicting store") }
            reportFailure("modulo data document $label refused its final flush", error)
        } catch (error: Exception) {
            // publish cleared dirty when it took the snapshot, so a failed write must set it again
            // or the edits would count as persisted.
            synchronized(monitor) { if (conflict == null) dirty = true }
            reportFailure("modulo data document $label failed its final flush", error)
        }
    }

    private fun dropLocked() {
        entries = null
        entryBytes = 0
        loadFailure = null
        stamp = null
    }

    private fun conflictLocked(message: String) {
        conflict = message
        entries = null
        entryBytes = 0
        // Cleared because conflict outranks a load failure in loadedEntries.
        loadFailure = null
        // A conflicted document is never flushed, so nothing stays pending.
        dirty = false
    }

    private fun markDirtyLocked(): Boolean {
        dirty = true
        // The running worker re-reads the map on its next pass, so this mutation is conflated into
        // it.
        if (flushInFlight) return false
        flushInFlight = true
        return true
    }

    private fun dispatchFlush() {
        try {
            flusher.execute { flushUntilClean() }
        } catch (failure: Throwable) {
            // If the executor rejects the task, release the worker so the next mutation dispatches
            // again; the edit stays in memory and dirty stays set.
            synchronized(monitor) { flushInFlight = false }
            throw failure
        }
    }

    private fun flushUntilClean() {
        try {
            while (publish(releasingWorker = true)) {
                // Conflation: loop until a pass finds nothing newer than the last write.
            }
        } catch (error: ConflictingEnvelopeStoreException) {
            // Terminal: refuse future mutations rather than race this conflicting file shape.
            synchronized(monitor) {
                flushInFlight = false
                conflictLocked(error.message ?: "conflicting store")
            }
            reportFailure(
                "modulo data document $label was replaced outside modulo; its pending modulo edits are refused " +
                    "rather than overwriting the foreign file",
                error,
            )
        } catch (error: Exception) {
            synchronized(monitor) {
                // Keep memory; leave dirty set so the next mutation retries. Release the worker.
                dirty = true
                flushInFlight = false
            }
            reportFailure(
                "modulo data document $label failed to flush; memory state is kept and the next mutation retries",
                error,
            )
        }
    }

    /**
     * Writes the newest resident map once, returning `true` when there was something to write. Serialized by
     * [flushMonitor] so two flushes never race the store path. When called from [flushUntilClean]
     * ([releasingWorker] `true`) a pass that finds nothing to write releases the conflation worker atomically with
     * that observation, so a [write] racing the release either is seen by this pass or dispatches a fresh worker.
     * Reads the newest map under `monitor` each iteration, so a mutation that lands while a pass is in flight is
     * picked up by the next one.
     */
    private fun publish(releasingWorker: Boolean): Boolean {
        flushMonitor.withLock {
            val snapshot: LinkedHashMap<String, StoredEnvelope>
            val expected: StoreStamp?
            synchronized(monitor) {
                val table = entries
                // Releasing the worker in the same monitor section that saw nothing to write means
                // a racing mutation either lands before this check or sees flushInFlight false and
                // dispatches.
                if (conflict != null || retired || !dirty || table == null) {
                    dirty = false
                    if (releasingWorker) flushInFlight = false
                    return false
                }
                dirty = false
                // The copy lets the store write iterate outside monitor while mutations continue
                // on the live map.
                snapshot = LinkedHashMap(table)
                // Expectation from the checkpoint's stamp: anything but the same bytes is a writer modulo did
                // not make.
                expected = stamp
            }
            // The blocking store write runs outside the monitor so mutations keep running against memory.
            val produced = try {
                store.writeExpecting(snapshot, expected)
            } catch (error: Exception) {
                // dirty is set again before flushMonitor is released, so revalidate never treats the
                // un-persisted snapshot as clean.
                synchronized(monitor) { if (conflict == null) dirty = true }
                throw error
            }
            // Recording the produced stamp makes the next revalidate treat this document's own
            // write as UNCHANGED.
            synchronized(monitor) { if (conflict == null) stamp = produced }
        }
        // true makes flushUntilClean run another pass in case a mutation arrived during the write.
        return true
    }
}
