/*
 * Keeps one document's entries in memory, loading them lazily from a BoundedEnvelopeStore on first
 * access and checking entry-count and byte limits before each write. Two locks cooperate: monitor
 * guards every mutable field, while flushMonitor serializes publishing against revalidate and
 * retireIfClean, which only try-lock it and back off. Each mutation marks the document dirty and
 * starts at most one Executor worker, which keeps publishing snapshots until none is dirty. Writes
 * expect the stamp captured at load, so a foreign change on disk surfaces as a conflict. A
 * conflicted or retired document makes reads and writes throw.
 */
package dev.marrow.modulo.kernel.storage

import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** A document held resident: entries, load stamp, and bounded flush. */
class EnvelopeDocument(
    private val label: String,
    private val store: BoundedEnvelopeStore,
    private val flusher: Executor,
    private val maximumEntries: Int,
    private val maximumBytes: Int,
    private val reportFailure: (String, Throwable) -> Unit,
    private val reportGrowth: (Int) -> Unit = {},
) {
    private val monitor = Any()
    private val flushMonitor = ReentrantLock()
    // Null until loaded, and set back to null when the document is dropped or conflicted.
    private var entries: LinkedHashMap<String, BoundedEnvelopeStore.StoredEnvelope>? = null
    // Running sum of entrySize over the entries; the frame header is added separately.
    private var entryBytes = 0
    private var loadFailure: Throwable? = null
    private var conflict: String? = null
    private var retired = false
    // Stamp of the disk state the entries match; publish passes it as the expected stamp.
    private var stamp: BoundedEnvelopeStore.StoreStamp? = null
    // True while a worker is scheduled or running, so at most one is dispatched at a time.
    private var flushInFlight = false
    // Set by each mutation and cleared when publish takes a snapshot.
    private var dirty = false

    // Also true while a load failure or a conflict is remembered, even though no entries are held.
    val isResident: Boolean
        get() = synchronized(monitor) { entries != null || loadFailure != null || conflict != null }

    /** Measured residency: content bytes plus the frame header. */
    val residentBytes: Int
        get() = synchronized(monitor) {
            // Reports 0 when nothing is loaded, including after a failed load.
            entries?.let { BoundedEnvelopeStore.headerSize(it.size) + entryBytes } ?: 0
        }

    val isConflicted: Boolean
        get() = synchronized(monitor) { conflict != null }

    fun read(id: String): BoundedEnvelopeStore.StoredEnvelope? = synchronized(monitor) {
        loadedEntries()[id]
    }

    fun write(id: String, envelope: BoundedEnvelopeStore.StoredEnvelope) {
        val schedule: Boolean
        val growth: Int
        synchronized(monitor) {
            val loaded = loadedEntries()
            val previous = loaded[id]
            // Replacing an existing id keeps the count; only a new id adds one.
            val projectedEntries = loaded.size + if (previous == null) 1 else 0
            check(projectedEntries <= maximumEntries) { "modulo data document $label exceeds $maximumEntries entries" }
            // Example: entryBytes 100, old entry 20, new entry 30 gives 100 - 20 + 30 = 110.
            val projectedEntryBytes = entryBytes -
                (previous?.let { BoundedEnvelopeStore.entrySize(id, it) } ?: 0) +
                BoundedEnvelopeStore.entrySize(id, envelope)
            val before = BoundedEnvelopeStore.headerSize(loaded.size) + entryBytes
            val after = BoundedEnvelopeStore.headerSize(projectedEntries) + projectedEntryBytes
            // Both limits are checked before anything changes, so a rejected write leaves state
            // untouched.
            check(after <= maximumBytes) { "modulo data document $label exceeds $maximumBytes bytes" }
            loaded[id] = envelope
            entryBytes = projectedEntryBytes
            schedule = markDirtyLocked()
            // Negative when an entry shrinks; only positive growth is reported.
            growth = after - before
        }
        // Dispatch and the growth callback run outside the monitor, so neither executes under the
        // lock.
        if (schedule) dispatchFlush()
        if (growth > 0) reportGrowth(growth)
    }

    fun delete(id: String): Boolean {
        val schedule: Boolean
        var removed = false
        synchronized(monitor) {
            val loaded = loadedEntries()
            // An unknown id returns false without marking the document dirty.
            val previous = loaded.remove(id) ?: return false
            entryBytes -= BoundedEnvelopeStore.entrySize(id, previous)
            schedule = markDirtyLocked()
            removed = true
        }
        if (schedule) dispatchFlush()
        return removed
    }

    fun revalidate(): Revalidation {
        // A publish in progress holds the flush monitor; skip the check rather than wait.
        if (!flushMonitor.tryLock()) return Revalidation.UNCHANGED
        return try {
            synchronized(monitor) {
                if (conflict != null) return Revalidation.CONFLICTED
                // With nothing loaded and no remembered failure there is no stamp to compare.
                if (entries == null && loadFailure == null) return Revalidation.UNCHANGED
                val current = try {
                    store.stamp()
                } catch (failure: IOException) {
                    reportFailure("modulo data document $label could not be re-checked on disk", failure)
                    return Revalidation.UNCHANGED
                }
                if (current == stamp) return Revalidation.UNCHANGED
                // An outside change plus unpublished edits cannot be reconciled without losing one
                // of them.
                if (dirty) {
                    conflictLocked(
                        "modulo data document $label changed outside modulo while modulo edits were still pending; " +
                            "refusing so neither edit is silently lost",
                    )
                    return Revalidation.CONFLICTED
                }
                // A clean copy is dropped so the next access reloads; this also clears a
                // remembered load failure, letting the load be retried.
                dropLocked()
                Revalidation.DISCARDED
            }
        } finally {
            flushMonitor.unlock()
        }
    }

    /** Drops and retires a loaded document only when nothing is pending or conflicted. */
    fun retireIfClean(): Boolean {
        if (!flushMonitor.tryLock()) return false
        return try {
            synchronized(monitor) {
                // Anything pending or conflicted must not be dropped, and a document is retired
                // only once.
                if (conflict != null || dirty || flushInFlight || retired) return false
                if (entries == null && loadFailure == null) return false
                dropLocked()
                // Retirement is permanent; later accesses throw RetiredDocumentException, which
                // EnvelopeDataAccess answers by looking the document up again.
                retired = true
                true
            }
        } finally {
            flushMonitor.unlock()
        }
    }

    /** Publishes the pending state once, reporting failures instead of throwing them. */
    fun flushNowContained() {
        try {
            // releasingWorker is false, so a running worker keeps ownership of flushInFlight.
            publish(releasingWorker = false)
        } catch (failure: ConflictingEnvelopeStoreException) {
            synchronized(monitor) { conflictLocked(failure.message ?: "conflicting store") }
            reportFailure("modulo data document $label refused its final flush", failure)
        } catch (failure: Exception) {
            // publish cleared dirty before writing, so it is restored here to keep the edits
            // eligible for a later flush.
            synchronized(monitor) { if (conflict == null) dirty = true }
            reportFailure("modulo data document $label failed its final flush", failure)
        }
    }

    /** Caller holds the monitor. A load failure is remembered until the document is dropped or conflicted. */
    private fun loadedEntries() =
        if (retired) throw RetiredDocumentException("modulo data document $label was retired")
        else if (conflict != null) throw ConflictingDocumentException(conflict!!)
        else entries ?: run {
            // A remembered failure is rethrown without retrying until revalidate or a drop clears
            // it.
            loadFailure?.let { throw IllegalStateException("modulo data document $label refused to load", it) }
            var capture: BoundedEnvelopeStore.StoreStamp? = null
            try {
                // The stamp is taken before loading, so a change landing during the load leaves a
                // mismatched stamp that revalidate will notice.
                capture = store.stamp()
                // A null load counts as an empty document.
                LinkedHashMap(store.load().orEmpty()).let { loaded ->
                    entryBytes = loaded.entries.sumOf { BoundedEnvelopeStore.entrySize(it.key, it.value) }
                    stamp = capture
                    entries = loaded
                    loaded
                }
            } catch (exception: Exception) {
                // The stamp, if taken, is kept with the failure so a later change on disk is noticed.
                this.loadFailure = exception
                this.stamp = capture
                throw IllegalStateException("modulo data document $label refused to load", exception)
            }
        }

    // Leaves conflict and retired untouched, so those states outlive the drop.
    private fun dropLocked() {
        entries = null
        entryBytes = 0
        loadFailure = null
        stamp = null
    }

    /** Caller holds the monitor. Pending state is released so a conflicted document is never written. */
    private fun conflictLocked(message: String) {
        // The stamp is kept, but entries and dirty are cleared so publish finds nothing to write.
        conflict = message
        entries = null
        entryBytes = 0
        loadFailure = null
        dirty = false
    }

    // Returns true only for the caller that must dispatch the worker.
    private fun markDirtyLocked(): Boolean {
        dirty = true
        if (flushInFlight) return false
        flushInFlight = true
        return true
    }

    private fun dispatchFlush() {
        try {
            flusher.execute { flushUntilClean() }
        } catch (failure: Throwable) {
            // If the executor rejects the task, the flag is cleared so a later mutation can
            // dispatch again; dirty stays set.
            synchronized(monitor) { flushInFlight = false }
            throw failure
        }
    }

    private fun flushUntilClean() {
        try {
            // publish clears flushInFlight in the same monitor section where it finds nothing
            // dirty, so a concurrent mutation is either picked up by this loop or dispatches a new
            // worker.
            while (publish(releasingWorker = true)) Unit
        } catch (failure: ConflictingEnvelopeStoreException) {
            synchronized(monitor) {
                flushInFlight = false
                conflictLocked(failure.message ?: "conflicting store")
            }
            reportFailure(
                "modulo data document $label was replaced outside modulo; " +
                    "its pending modulo edits are refused rather than overwriting the foreign file",
                failure,
            )
        } catch (failure: Exception) {
            synchronized(monitor) {
                // Restored because publish cleared it before the failed write.
                dirty = true
                flushInFlight = false
            }
            reportFailure("modulo data document $label failed to flush; memory state is kept and the next mutation retries", failure)
        }
    }

    /** Returns false only after no dirty snapshot remains; then the worker may exit. */
    private fun publish(releasingWorker: Boolean): Boolean = flushMonitor.withLock {
        val snapshot: LinkedHashMap<String, BoundedEnvelopeStore.StoredEnvelope>
        val expected: BoundedEnvelopeStore.StoreStamp?
        synchronized(monitor) {
            val latest = entries
            // Returning false also clears dirty, so a conflicted, retired or unloaded document is
            // not retried.
            if (conflict != null || retired || !dirty || latest == null) {
                dirty = false
                if (releasingWorker) flushInFlight = false
                return false
            }
            // Cleared before the write, so edits made during I/O set it again and cause another
            // pass.
            dirty = false
            // The copy lets writers keep mutating entries while the store writes the snapshot.
            snapshot = LinkedHashMap(latest)
            expected = stamp
        }
        // The monitor is not held during the write, so readers are not blocked by I/O.
        val published = store.writeExpecting(snapshot, expected)
        // A conflict raised during the write keeps the older stamp.
        synchronized(monitor) { if (conflict == null) stamp = published }
        // True makes the worker loop once more to check for edits that arrived during the write.
        return true
    }

    enum class Revalidation { UNCHANGED, DISCARDED, CONFLICTED }
}
