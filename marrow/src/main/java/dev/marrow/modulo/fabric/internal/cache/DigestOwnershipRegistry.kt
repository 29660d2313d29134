/*
 * Gives threads exclusive per-digest ownership within one process, handed out as closeable leases.
 * All state sits in one map guarded by a single ReentrantLock; each entry counts the threads
 * holding or waiting for its digest, and the entry is dropped once that count reaches zero.
 * acquire queues behind the current owner on a shared condition, tryAcquire gives up at once, and
 * closing a Lease clears the owner and wakes every waiter so that one of them can take over.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class DigestOwnershipRegistry {
  private val lock = ReentrantLock()
  /**
   * One condition serves all digests, so each waiter rechecks its own entry after signalAll.
   */
  private val ownershipChanged = lock.newCondition()
  /**
   * Holds an entry only while at least one thread owns or waits for that digest.
   */
  private val entries = HashMap<Sha256, Entry>()

  /**
   * Blocks until this thread owns the digest; the waiter's reference is counted before it sleeps,
   * so the owner's release hands the entry on instead of removing it.
   */
  fun acquire(digest: Sha256): Lease {
    val entry =
      lock.withLock {
        val existing = entries[digest]
        if (existing == null) {
          Entry().apply {
            owner = Thread.currentThread()
            references = 1
            entries[digest] = this
          }
        } else {
          // Re-entering from the owning thread would wait on itself forever, so it fails fast.
          check(existing.owner !== Thread.currentThread()) {
            "Digest ${digest.value} is already owned by this thread"
          }
          check(existing.references < Int.MAX_VALUE) {
            "Digest ownership reference count overflow for ${digest.value}"
          }
          existing.references += 1
          try {
            // The loop rechecks because signalAll wakes every waiter but only the first to regain
            // the lock takes ownership; interrupts do not end the wait.
            while (existing.owner != null) {
              ownershipChanged.awaitUninterruptibly()
            }
            existing.owner = Thread.currentThread()
          } catch (failure: Throwable) {
            try {
              if (existing.owner === Thread.currentThread()) existing.owner = null
              releaseReferenceLocked(digest, existing)
              ownershipChanged.signalAll()
            } catch (cleanup: Throwable) {
              suppress(failure, cleanup)
            }
            throw failure
          }
          existing
        }
      }
    // If creating the lease fails after ownership was taken, ownership is released so no digest
    // stays held without a lease to close it.
    try {
      return Lease(this, digest, entry)
    } catch (failure: Throwable) {
      try {
        releaseOwned(digest, entry)
      } catch (cleanup: Throwable) {
        suppress(failure, cleanup)
      }
      throw failure
    }
  }

  fun tryAcquire(digest: Sha256): Lease? {
    val entry =
      lock.withLock {
        // Returns null whenever an entry exists, even one with waiting threads and no current
        // owner.
        if (digest in entries) return null
        Entry().apply {
          owner = Thread.currentThread()
          references = 1
          entries[digest] = this
        }
      }
    try {
      return Lease(this, digest, entry)
    } catch (failure: Throwable) {
      try {
        releaseOwned(digest, entry)
      } catch (cleanup: Throwable) {
        suppress(failure, cleanup)
      }
      throw failure
    }
  }

  fun isClaimed(digest: Sha256): Boolean =
    lock.withLock {
      digest in entries
    }

  /**
   * Clears ownership, drops this holder's reference and wakes waiters; the checks reject a release
   * against a replaced or idle entry.
   */
  private fun releaseOwned(digest: Sha256, entry: Entry) {
    lock.withLock {
      check(entries[digest] === entry) { "Digest ownership entry changed while retained" }
      check(entry.owner != null) { "Digest ownership was released while idle" }
      entry.owner = null
      releaseReferenceLocked(digest, entry)
      ownershipChanged.signalAll()
    }
  }

  /**
   * Caller must hold the lock. Example: an owner plus two waiters gives references 3; the owner's
   * release leaves 2 and keeps the entry, and the last release reaches 0, requires no owner and
   * removes it.
   */
  private fun releaseReferenceLocked(digest: Sha256, entry: Entry) {
    check(entries[digest] === entry) { "Digest ownership entry changed while retained" }
    check(entry.references > 0) { "Digest ownership reference count underflow" }
    entry.references -= 1
    if (entry.references == 0) {
      check(entry.owner == null) { "Digest ownership was released while still claimed" }
      entries.remove(digest)
    }
  }

  /**
   * Skips self-suppression, which addSuppressed rejects, and swallows any error from adding so the
   * primary failure still propagates.
   */
  private fun suppress(primary: Throwable, cleanup: Throwable) {
    if (cleanup === primary) return
    try {
      primary.addSuppressed(cleanup)
    } catch (_: Throwable) {
    }
  }

  /**
   * Changed only under the registry lock: owner is the holding thread or null between owners, and
   * references counts the owner plus waiters.
   */
  internal class Entry {
    var owner: Thread? = null
    var references: Int = 0
  }

  internal class Lease(
    private val owner: DigestOwnershipRegistry,
    private val digest: Sha256,
    private val entry: Entry,
  ) : AutoCloseable {
    /**
     * With the synchronized close, this flag makes a second close a no-op instead of a failed
     * release check.
     */
    private var closed = false
    @Synchronized
    override fun close() {
      if (closed) return
      closed = true
      owner.releaseOwned(digest, entry)
    }
  }
}
