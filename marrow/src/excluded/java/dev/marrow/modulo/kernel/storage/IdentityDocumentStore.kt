/*
 * Keeps one envelope document per owner and identity, created on first use at
 * root/owner/identity.dat and stamped with a last-use tick on every lookup. Accessors get a
 * DataAccess that resolves its document lazily through documentFor. Sessions mark identities live,
 * which exempts their documents from eviction. Reported growth triggers a sweep that retires
 * least-recently-used clean documents until the owner's count and byte bounds hold. The registry
 * lock guards the registry, the live set and the clock; revalidation and flushing run on snapshots
 * taken under it.
 */
package dev.marrow.modulo.kernel.storage

import dev.marrow.modulo.common.content.DataAccess
import dev.marrow.modulo.common.content.DataScope
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class IdentityDocumentStore(
    private val root: () -> Path,
    private val reportFailure: (String, Throwable) -> Unit,
    private val maximumDocumentEntries: Int = DataScope.PLAYER.maximumEntries,
    private val maximumDocumentBytes: Int = DataScope.PLAYER.maximumBytes,
    private val maximumResidentDocuments: Int = 1_024,
    private val maximumResidentBytes: Int = 16 * 1024 * 1024,
    flusher: Executor? = null,
    threadName: String = "modulo-document-flush",
) : AutoCloseable {
  /**
   * A single daemon thread is created only when no executor is passed in, and only this owned
   * executor is shut down by close.
   */
  private val ownedFlusher: ExecutorService? =
      if (flusher == null) {
        Executors.newSingleThreadExecutor(
            Thread.ofPlatform().daemon(true).name(threadName, 0L).factory()
        )
      } else {
        null
      }
  private val flusher: Executor = flusher ?: checkNotNull(ownedFlusher)

  // Guards the residency registry and the liveness set together.
  private val registry = HashMap<String, OwnedDocuments>()
  private val liveIdentities = HashSet<UUID>()
  private var clock = 0L
  /**
   * With the default 16 MiB budget and divisor 8, an owner triggers a sweep after 2,097,152 bytes
   * of reported growth.
   */
  private val growthSweepBytes: Long = (maximumResidentBytes / GROWTH_SWEEP_DIVISOR).toLong()

  fun accessFor(owner: String, ownerNamespace: String, identity: UUID, ensureUsable: () -> Unit):
      DataAccess = EnvelopeDataAccess(ownerNamespace, ensureUsable) {
        documentFor(owner, identity)
      }

  /**
   * Marks the identity live and revalidates every resident document of this identity (across
   * owners) against the file on disk. A conflicted document is reported through [reportFailure].
   */
  fun beginSession(identity: UUID) {
    // The snapshot is taken under the lock so that revalidating each document happens without
    // holding the registry lock.
    val resident = synchronized(registry) {
      liveIdentities += identity
      registry.mapNotNull { (owner, owned) -> owned.documents[identity]?.let { owner to it.document } }
    }
    resident.forEach { (owner, document) ->
      when (document.revalidate()) {
        EnvelopeDocument.Revalidation.CONFLICTED ->
            reportFailure(
                "modulo document $owner/$identity changed outside modulo while modulo edits were " +
                    "pending; $identity is refused this document until the conflict is resolved " +
                    "and the server restarts",
                ConflictingDocumentException("document $owner/$identity is conflicted"),
            )
        EnvelopeDocument.Revalidation.DISCARDED,
        EnvelopeDocument.Revalidation.UNCHANGED -> {}
      }
    }
  }

  /** Marks the identity as no longer live; its resident documents stay. */
  fun endSession(identity: UUID) {
    synchronized(registry) { liveIdentities -= identity }
  }

  /** Bytes of one owner currently resident across identities. */
  fun residentBytesFor(owner: String): Long = synchronized(registry) {
    registry[owner]?.documents?.values?.sumOf { it.document.residentBytes } ?: 0L
  }

  fun flushAllContained() {
    synchronized(registry) {
      // Documents are gathered under the lock and flushed after it is released.
      registry.values.flatMap { owned -> owned.documents.values.map { it.document } }
    }.forEach(EnvelopeDocument::flushNowContained)
  }

  override fun close() {
    ownedFlusher?.let { owned ->
      owned.shutdown()
      try {
        // Waits up to CLOSE_DRAIN_SECONDS for queued work, then interrupts whatever is still
        // running.
        if (!owned.awaitTermination(CLOSE_DRAIN_SECONDS, TimeUnit.SECONDS)) {
          owned.shutdownNow()
        }
      } catch (_: InterruptedException) {
        owned.shutdownNow()
        // Restores the interrupt flag that the catch cleared, so callers can still see it.
        Thread.currentThread().interrupt()
      }
    }
    // Runs after the owned executor has been shut down, so every resident document gets one last
    // flush.
    flushAllContained()
  }

  private fun documentFor(owner: String, identity: UUID): EnvelopeDocument {
    val resident = synchronized(registry) {
      // Fast path: an existing document only gets a fresh clock tick.
      registry[owner]?.documents?.get(identity)?.also { it.lastUse = ++clock }
    }
    if (resident != null) return resident.document

    val path = root().resolve(owner).resolve("$identity.dat")
    var created = false
    // The getOrPut under the lock means two racing callers end up with the same document, and only
    // the one whose lambda ran sees created set.
    val admitted = synchronized(registry) {
      val owned = registry.getOrPut(owner) { OwnedDocuments() }
      owned.documents.getOrPut(identity) {
        created = true
        Resident(newDocument(owner, identity, path))
      }.also { it.lastUse = ++clock }
    }
    // Only newly admitted documents trigger a bound check; the check takes the lock again itself.
    if (created) enforceResidentBound(owner, identity)
    return admitted.document
  }

  private fun newDocument(owner: String, identity: UUID, path: Path): EnvelopeDocument =
      EnvelopeDocument(
          "$owner/$identity",
          BoundedEnvelopeStore(path, maximumDocumentBytes, maximumDocumentEntries),
          flusher,
          maximumDocumentEntries,
          maximumDocumentBytes,
          reportFailure,
          observeGrowth = { growth -> observeGrowth(owner, growth) },
      )

  private fun observeGrowth(owner: String, growth: Int) {
    val sweep = synchronized(registry) {
      // Growth reported for an owner with no registry entry is dropped.
      val owned = registry[owner] ?: return
      owned.growthSinceSweep += growth
      if (owned.growthSinceSweep < growthSweepBytes) return
      // The counter is reset before the lock is released, so only one caller sweeps per threshold
      // crossing.
      owned.growthSinceSweep = 0L
      true
    }
    if (sweep) enforceResidentBound(owner, null)
  }

  /**
   * While this owner's resident document count or bytes exceed the bounds, retires the
   * least-recently-used resident document that is neither incoming nor live; a document that
   * cannot be retired cleanly is passed over, not spun on.
   */
  private fun enforceResidentBound(owner: String, incoming: UUID?) {
    val undroppable = HashSet<UUID>()
    synchronized(registry) {
      val owned = registry[owner] ?: return
      while (true) {
        // The incoming identity counts even if not yet resident, so with a limit of 1024 and 1024
        // already resident the new one makes 1025 and forces one eviction.
        val residentDocuments = owned.documents.count { (identity, resident) ->
          resident.document.isResident || identity == incoming
        }
        val residentBytes = owned.documents.values.sumOf { it.document.residentBytes }
        if (residentDocuments <= maximumResidentDocuments &&
            residentBytes <= maximumResidentBytes) {
          return
        }
        // Live identities, the incoming one and documents that already refused retirement are
        // never chosen.
        val victim = owned.documents.entries
            .filter { (identity, resident) ->
              resident.document.isResident && identity != incoming &&
                  (identity !in liveIdentities) && identity !in undroppable
            }
            .minByOrNull { it.value.lastUse } ?: return
        if (victim.value.document.retireIfClean()) {
          owned.documents.remove(victim.key)
        } else {
          // Recording the refusal keeps the same victim from being picked again, so the loop
          // always ends.
          undroppable += victim.key
        }
      }
    }
  }

  private class OwnedDocuments {
    val documents = HashMap<UUID, Resident>()
    var growthSinceSweep = 0L
  }

  private class Resident(val document: EnvelopeDocument) {
    /**
     * Holds a value of the store's clock; a larger value means more recent use.
     */
    var lastUse = 0L
  }

  private companion object {
    const val CLOSE_DRAIN_SECONDS = 10L
    const val GROWTH_SWEEP_DIVISOR = 8
  }
}
