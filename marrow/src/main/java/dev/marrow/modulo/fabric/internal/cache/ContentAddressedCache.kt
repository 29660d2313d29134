/*
 * Stores files keyed by SHA-256 digest under one root with objects, partials and quarantine
 * directories, and lets a transfer fill an object chunk by chunk across restarts. begin opens a
 * TransferSession that writes chunks into a partial file, saves the received-chunk bitmap as
 * metadata every 64 new chunks and on close, and hands the finished file to publish on commit.
 * Disk space is tracked in a CacheByteAccounting value under reservationLock: begin reserves the
 * bytes not yet on disk, writes turn reservation into stored bytes, and eviction deletes the
 * oldest unpinned, unclaimed objects when the quota would be exceeded. Public operations run
 * inside admittedOperation, so close can refuse new work, close open sessions and wait for
 * admitted operations to drain before marking the cache closed.
 */
package dev.marrow.modulo.fabric.internal.cache

import dev.marrow.modulo.common.Sha256
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Arrays
import java.util.BitSet
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Two locks split the state. reservationLock guards pins, accounting and the inventory, verify,
 * pin and eviction paths. lifecycleLock guards admission counts, registered sessions and the close
 * state. A session method holds the session monitor and then takes lifecycleLock inside
 * admittedOperation, so code that holds lifecycleLock must not wait on a session monitor.
 */
internal class ContentAddressedCache
    @JvmOverloads
    constructor(
        root: Path,
        private val quotaBytes: Long = 2L * 1024L * 1024L * 1024L,
    ) : AutoCloseable {
        // The root is normalized and absolute, so path checks against it and the parent != objects
        // test in eviction compare paths in one form.
        internal val root: Path = root.toAbsolutePath().normalize()
        internal val objects: Path = this.root.resolve("objects")
        internal val partials: Path = this.root.resolve("partials")
        internal val quarantine: Path = this.root.resolve("quarantine")
        // Recovery fills this with the digests whose .part file has a matching metadata file.
        internal val knownPartials = ConcurrentHashMap.newKeySet<Sha256>()
        // begin holds a lease for a digest for the whole life of a session. Eviction skips claimed
        // digests and takes its own lease with tryAcquire before deleting.
        private val digestOwnership = DigestOwnershipRegistry()
        // Mirrors transferSessions.size; register and unregister check that the two agree after
        // each change.
        private val activeTransfers = AtomicInteger()
        private val reservationLock = Any()
        // A reference count per digest. An entry is removed when its count would reach zero, so
        // containsKey means at least one live pin. Guarded by reservationLock.
        private val pins = HashMap<Sha256, Int>()
        // Each accounting method returns a new value that replaces this one under reservationLock.
        private var accounting = CacheByteAccounting()

        private val lifecycleLock = ReentrantLock()
        private val lifecycleChanged = lifecycleLock.newCondition()
        // An identity-based set, so sessions are matched by reference and not by equals.
        private val transferSessions = Collections.newSetFromMap(IdentityHashMap<TransferSession, Boolean>())
        // Holds the nesting depth of admitted operations per thread. operationsInProgress counts
        // threads, not levels: one thread nested twice has depth 2 and counts once.
        private val operationDepths = IdentityHashMap<Thread, Int>()
        private var operationsInProgress = 0
        // The thread that moved the state to CLOSING; null in every other state.
        private var closingThread: Thread? = null
        // Set once when close finishes and thrown again to every later close caller.
        private var terminalCloseFailure: Throwable? = null

        // Volatile so that ensureOpen can read the state without taking lifecycleLock.
        @Volatile
        private var lifecycleState = CacheLifecycleState.OPEN

        // The root is checked for being a symbolic link before it is created, and its path is
        // checked again afterwards. recover then runs with every directory in place. It can throw
        // on any symbolic link it finds, and it may evict objects when the disk is over quota.
        init {
            require(quotaBytes > 0L) { "quotaBytes must be positive" }
            require(!Files.isSymbolicLink(this.root)) { "Cache root must not be a symbolic link" }
            Files.createDirectories(this.root)
            requireNoSymlinkPath(this.root, this.root)
            Files.createDirectories(objects)
            Files.createDirectories(partials)
            Files.createDirectories(quarantine)
            recover()
        }

        // Under reservationLock, so eviction cannot run in between. A final object that verifies
        // gives COMPLETE and discards any leftover partial. One that fails is quarantined, and the
        // partial is checked next. No partial metadata gives MISSING. Metadata with a different
        // total size is discarded and also gives MISSING. Otherwise the result is PARTIAL with the
        // saved bitmap and chunk size.
        @Throws(IOException::class)
        fun inventory(
            digest: Sha256,
            expectedBytes: Long,
        ): CacheInventory =
            admittedOperation {
                synchronized(reservationLock) {
                    validateExpectedBytes(expectedBytes)
                    val finalPath = objectPath(digest)
                    if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
                        if (verifyObject(finalPath, digest, expectedBytes)) {
                            discardPartial(digest)
                            touchVerified(finalPath)
                            return@synchronized CacheInventory(CacheInventoryState.COMPLETE, BitSet())
                        }
                        // After quarantine the code falls through to the partial check, so a
                        // transfer can still resume from saved chunks.
                        quarantineCorrupt(finalPath, digest)
                    }
                    val metadata = readPartialMetadata(digest)
                        ?: return@synchronized CacheInventory(CacheInventoryState.MISSING, BitSet())
                    if (metadata.totalBytes != expectedBytes) {
                        discardPartial(digest)
                        return@synchronized CacheInventory(CacheInventoryState.MISSING, BitSet())
                    }
                    CacheInventory(CacheInventoryState.PARTIAL, metadata.received, metadata.chunkBytes)
                }
            }

        // Opens or resumes the partial for a digest and returns a session that owns a file
        // channel, a digest lease and a byte reservation. On any failure the lease and reservation
        // are given back by cleanupFailedBegin before the error is rethrown. This path does not
        // take reservationLock as a whole; only reserve does, and the per-digest lease keeps other
        // begins for the same digest out.
        @Throws(IOException::class)
        fun begin(
            digest: Sha256,
            expectedBytes: Long,
            chunkBytes: Int,
        ): TransferSession =
            admittedOperation {
                validateExpectedBytes(expectedBytes)
                require(chunkBytes in 1..MAX_CHUNK_BYTES) { "chunkBytes is outside 1..$MAX_CHUNK_BYTES" }
                // This is ceiling division. For example, 50000 bytes with 24576-byte chunks gives
                // 1 + 49999 / 24576 = 3 chunks, sized 24576, 24576 and 848. toIntExact throws if
                // the count exceeds Int.
                val chunkCount = Math.toIntExact(1L + (expectedBytes - 1L) / chunkBytes)
                // The lease is taken before the open check. On success it passes to the session;
                // on failure cleanupFailedBegin closes it.
                val ownership = digestOwnership.acquire(digest)
                var reservation = 0L
                try {
                    // Admission was already checked, but close may have started while the lease
                    // was being taken.
                    ensureOpen()
                    val finalPath = objectPath(digest)
                    if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS) &&
                        verifyObject(finalPath, digest, expectedBytes)
                    ) {
                        throw CacheObjectAlreadyCompleteException("Object ${digest.value} is already complete")
                    }
                    var metadata = readPartialMetadata(digest)
                    // A partial saved with a different size or chunk size has bitmap bits that
                    // mean different byte ranges, so it is discarded and started fresh.
                    if (metadata != null && (metadata.totalBytes != expectedBytes || metadata.chunkBytes != chunkBytes)) {
                        discardPartial(digest)
                        metadata = null
                    }
                    val newPartial = metadata == null
                    val received = metadata?.received ?: BitSet()
                    val normalizedMetadata =
                        metadata
                            ?: PartialMetadata(
                                totalBytes = expectedBytes,
                                chunkBytes = chunkBytes,
                                received = received,
                            )
                    val partial = partialPath(digest)
                    requireNoSymlinkPath(root, partial)
                    // Any existing entry at the partial path must be a regular file; a directory
                    // or other entry is refused.
                    if (Files.exists(partial, LinkOption.NOFOLLOW_LINKS)) {
                        if (!Files.isRegularFile(partial, LinkOption.NOFOLLOW_LINKS)) {
                            throw IOException("Partial is not a regular file: $partial")
                        }
                    }
                    // Bytes already on disk are accounted for; only the remainder needs a reservation.
                    val existingBytes =
                        if (Files.exists(partial, LinkOption.NOFOLLOW_LINKS)) {
                            // Capping at expectedBytes keeps the reservation from going negative.
                            // A 30000-byte partial for a 50000-byte object reserves 20000 bytes;
                            // an oversized partial reserves 0.
                            Files.size(partial).coerceAtMost(expectedBytes)
                        } else {
                            0L
                        }
                    // reservation is assigned before the later steps, so a failure in writing
                    // metadata or opening the channel releases it. reserve may evict objects to
                    // make room.
                    reservation = reserve(Math.subtractExact(expectedBytes, existingBytes))
                    // Metadata is written before the data file is created because recovery deletes
                    // any .part file that has no .meta beside it.
                    if (newPartial) {
                        persistPartialMetadata(digest, normalizedMetadata)
                    }
                    val channel =
                        FileChannel.open(
                            partial,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.READ,
                            StandardOpenOption.WRITE,
                        )
                    try {
                        val session =
                            TransferSession(
                                owner = this,
                                digest = digest,
                                totalBytes = expectedBytes,
                                chunkBytes = chunkBytes,
                                chunkCount = chunkCount,
                                received = normalizedMetadata.received,
                                part = partial,
                                channel = channel,
                                ownership = ownership,
                                reservation = reservation,
                            )
                        // Registration checks the open state again under lifecycleLock. If close
                        // has begun, it throws; the channel is closed here and the outer catch
                        // returns the lease and reservation.
                        registerTransferSession(session)
                        session
                    } catch (error: Throwable) {
                        try {
                            channel.close()
                        } catch (cleanupError: Throwable) {
                            // The cleanup error goes to combineFailures with the original error,
                            // and the original is what gets rethrown.
                            combineFailures(error, cleanupError)
                        }
                        throw error
                    }
                } catch (error: Throwable) {
                    cleanupFailedBegin(ownership, reservation, error)
                    throw error
                }
            }

        // Returns the object path when the stored file verifies, after discarding any leftover
        // partial, and null otherwise. Unlike inventory and pinCore it does not quarantine a
        // failing file. The returned path is not pinned, so eviction may remove it later.
        @Throws(IOException::class)
        fun verifiedObject(
            digest: Sha256,
            expectedBytes: Long,
        ): Path? =
            admittedOperation {
                synchronized(reservationLock) {
                    validateExpectedBytes(expectedBytes)
                    val path = objectPath(digest)
                    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) &&
                        verifyObject(path, digest, expectedBytes)
                    ) {
                        discardPartial(digest)
                        touchVerified(path)
                        path
                    } else {
                        null
                    }
                }
            }

        // Not admitted on its own; validatedPin wraps it. A missing object gives null. One that
        // fails verification is quarantined and also gives null. A verified object has its pin
        // count raised, which keeps eviction away from it until the PinnedObject is closed. The
        // overflow check stops the count at Int.MAX_VALUE.
        private fun pinCore(
            digest: Sha256,
            expectedBytes: Long,
        ): PinnedObject? =
            synchronized(reservationLock) {
                validateExpectedBytes(expectedBytes)
                val path = objectPath(digest)
                if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@synchronized null
                if (!verifyObject(path, digest, expectedBytes)) {
                    quarantineCorrupt(path, digest)
                    return@synchronized null
                }
                discardPartial(digest)
                touchVerified(path)
                val current = pins[digest] ?: 0
                check(current < Int.MAX_VALUE) { "Cache pin count overflow for ${digest.value}" }
                pins[digest] = current + 1
                PinnedObject(this, digest, path)
            }

        // Skips rehashing: it compares the file's current identity with the one publish recorded,
        // and any difference gives null. It is called from commitInternal, which already runs
        // inside the session's admitted operation.
        internal fun pinVerified(
            digest: Sha256,
            expectedBytes: Long,
            verifiedIdentity: FileIdentity,
        ): PinnedObject? =
            synchronized(reservationLock) {
                validateExpectedBytes(expectedBytes)
                val path = objectPath(digest)
                if (fileIdentity(path, expectedBytes) != verifiedIdentity) return@synchronized null
                discardPartial(digest)
                touchVerified(path)
                val current = pins[digest] ?: 0
                check(current < Int.MAX_VALUE) { "Cache pin count overflow for ${digest.value}" }
                pins[digest] = current + 1
                PinnedObject(this, digest, path)
            }

        internal fun validatedPin(
            digest: Sha256,
            expectedBytes: Long,
            validator: ArtifactValidator,
        ): ValidatedPinResult =
            admittedOperation {
                validatedPinCore(digest, expectedBytes, validator)
            }

        // The pin keeps the object from eviction while the validator runs outside reservationLock.
        // The object is then verified again under the lock. A failed recheck gives Missing even
        // when the validator also rejected the file, because stillValid is tested first. The
        // finally block closes the pin unless it is handed to the caller inside Valid.
        private fun validatedPinCore(
            digest: Sha256,
            expectedBytes: Long,
            validator: ArtifactValidator,
        ): ValidatedPinResult {
            val pin = pinCore(digest, expectedBytes) ?: return ValidatedPinResult.Missing
            var ownershipTransferred = false
            try {
                val invalid =
                    try {
                        validator.validate(pin.path)
                        null
                    } catch (error: InvalidArtifactException) {
                        error
                    }
                // The object may have changed while the validator ran, so it is verified again.
                val stillValid =
                    synchronized(reservationLock) {
                        // An IllegalArgumentException from verifyObject is treated as an unsafe
                        // path. The first symbolic-link component is then removed, best effort,
                        // instead of the file being quarantined.
                        var unsafePath = false
                        val verified =
                            try {
                                verifyObject(pin.path, digest, expectedBytes)
                            } catch (ignored: NoSuchFileException) {
                                false
                            } catch (ignored: IllegalArgumentException) {
                                unsafePath = true
                                false
                            }
                        if (verified) {
                            true
                        } else if (unsafePath) {
                            runCatching { deleteFirstSymlinkComponent(pin.path) }
                            false
                        } else {
                            // Quarantine errors are ignored here because the result is Missing
                            // either way.
                            try {
                                quarantineCorrupt(pin.path, digest)
                            } catch (ignored: IOException) {
                            } catch (ignored: IllegalArgumentException) {
                            }
                            false
                        }
                    }
                if (!stillValid) return ValidatedPinResult.Missing
                if (invalid != null) {
                    // The message falls back to fixed text when the validator's exception has
                    // none.
                    return ValidatedPinResult.InvalidArtifact(invalid.message ?: "Artifact is invalid for its offered kind")
                }
                ownershipTransferred = true
                return ValidatedPinResult.Valid(pin)
            } finally {
                if (!ownershipTransferred) pin.close()
            }
        }

        // A three-state machine. The first caller moves OPEN to CLOSING under lifecycleLock and
        // takes a snapshot of the sessions. It closes them without holding lifecycleLock, because
        // session.close takes the session monitor, and session methods take that monitor before
        // lifecycleLock. It then waits for admitted threads to leave and sets CLOSED. Concurrent
        // callers wait for CLOSED; later callers rethrow the stored failure.
        override fun close() {
            val sessionsToClose =
                lifecycleLock.withLock {
                    // Runs before the state changes. A thread inside an admitted operation, or one
                    // holding a session monitor, would leave close waiting on work that the same
                    // thread holds.
                    rejectReentrantCloseLocked()
                    when (lifecycleState) {
                        CacheLifecycleState.CLOSED -> {
                            terminalCloseFailure?.let { throw it }
                            return
                        }
                        CacheLifecycleState.CLOSING -> {
                            check(closingThread !== Thread.currentThread()) {
                                "Cache close is not reentrant"
                            }
                            while (lifecycleState != CacheLifecycleState.CLOSED) {
                                // Interrupts do not cut the wait short; a waiter returns only once
                                // the state is CLOSED.
                                lifecycleChanged.awaitUninterruptibly()
                            }
                            terminalCloseFailure?.let { throw it }
                            return
                        }
                        CacheLifecycleState.OPEN -> Unit
                    }
                    lifecycleState = CacheLifecycleState.CLOSING
                    closingThread = Thread.currentThread()
                    // Copied because closing each session unregisters it from transferSessions.
                    transferSessions.toList()
                }
            var failure: Throwable? = null
            try {
                for (session in sessionsToClose) {
                    try {
                        session.close()
                    } catch (error: Throwable) {
                        failure = combineCloseFailures(failure, error)
                    }
                }
            } catch (error: Throwable) {
                lifecycleLock.withLock {
                    while (operationsInProgress != 0) lifecycleChanged.awaitUninterruptibly()
                    if (transferSessions.isNotEmpty() || activeTransfers.get() != 0) {
                        failure = combineCloseFailures(
                            failure,
                            IllegalStateException("Cache transfer sessions remained after close"),
                        )
                    }
                    if (operationDepths.isNotEmpty()) {
                        failure = combineCloseFailures(
                            failure,
                            IllegalStateException("Cache operation admissions remained after close"),
                        )
                    }
                    terminalCloseFailure = failure
                    lifecycleState = CacheLifecycleState.CLOSED
                    closingThread = null
                    lifecycleChanged.signalAll()
                }
                throw error
            }
            lifecycleLock.withLock {
                // New admissions are already refused because the state is not OPEN, so
                // operationsInProgress can only fall while close waits here.
                while (operationsInProgress != 0) lifecycleChanged.awaitUninterruptibly()
                // Sessions or admissions still present at this point are reported as a failure and
                // not dropped silently.
                if (transferSessions.isNotEmpty() || activeTransfers.get() != 0) {
                    failure = combineCloseFailures(
                        failure,
                        IllegalStateException("Cache transfer sessions remained after close"),
                    )
                }
                if (operationDepths.isNotEmpty()) {
                    failure = combineCloseFailures(
                        failure,
                        IllegalStateException("Cache operation admissions remained after close"),
                    )
                }
                terminalCloseFailure = failure
                lifecycleState = CacheLifecycleState.CLOSED
                closingThread = null
                lifecycleChanged.signalAll()
            }
            // Thrown only after the state is CLOSED, so every later close call sees the same
            // failure through terminalCloseFailure.
            failure?.let { throw it }
        }

        // Runs from init before the cache is used. The first walk over the whole root aborts on
        // any symbolic link and deletes .tmp files. The second walk keeps a .part only when its
        // .meta exists and a .meta only when its .part exists. Either kind is deleted if its name
        // is not 64 lowercase hex; other names are left alone. Accounting is then reconciled with
        // the real disk usage, and objects are evicted when the total is already over quota.
        private fun recover() {
            Files.walk(root).use { paths ->
                paths.forEach { path ->
                    if (Files.isSymbolicLink(path)) {
                        throw IOException("Cache contains a symbolic link: $path")
                    }
                    if (path.fileName.toString().endsWith(".tmp")) Files.deleteIfExists(path)
                }
            }
            val surviving = mutableListOf<Sha256>()
            Files.walk(partials).use { paths ->
                paths
                    .filter {
                        Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
                    }.forEach { path ->
                        val name = path.fileName.toString()
                        if (name.endsWith(".part")) {
                            val digestText = name.removeSuffix(".part")
                            if (!LOWER_SHA256.matches(digestText)) {
                                Files.deleteIfExists(path)
                                return@forEach
                            }
                            val digest = Sha256(digestText)
                            if (Files.isRegularFile(partialMetadataPath(digest), LinkOption.NOFOLLOW_LINKS)) {
                                // Sha256 is built only after the name has passed the regex check.
                                surviving += digest
                            } else {
                                Files.deleteIfExists(path)
                            }
                        } else if (name.endsWith(".meta")) {
                            val digestText = name.removeSuffix(".meta")
                            if (!LOWER_SHA256.matches(digestText)) {
                                Files.deleteIfExists(path)
                                return@forEach
                            }
                            val digest = Sha256(digestText)
                            val data = partialPath(digest)
                            if (!Files.isRegularFile(data, LinkOption.NOFOLLOW_LINKS)) {
                                Files.deleteIfExists(path)
                            }
                        }
                    }
            }
            synchronized(reservationLock) {
                knownPartials.clear()
                knownPartials += surviving
                accounting = accounting.reconcile(diskUsage())
                // Passing 0 asks only how far the existing usage already exceeds the quota.
                val overflow = accounting.evictionRequiredFor(0L, quotaBytes)
                if (overflow > 0L) evictCompleteObjects(overflow)
            }
        }

        // Evicts the amount the accounting says is needed, then records the reservation. It
        // returns the same byte count so that callers can store it and release it later.
        private fun reserve(bytes: Long): Long =
            synchronized(reservationLock) {
                val need = accounting.evictionRequiredFor(bytes, quotaBytes)
                if (need > 0L) evictCompleteObjects(need)
                accounting = accounting.reserve(bytes)
                bytes
            }

        private fun releaseReservation(bytes: Long) {
            synchronized(reservationLock) {
                accounting = accounting.releaseReservation(bytes)
            }
        }

        // bytes is the growth on disk; reservedRemainder is the part of that growth taken out of
        // the caller's reservation. The worked numbers are in writeChunk.
        private fun materialize(
            bytes: Long,
            reservedRemainder: Long,
        ) {
            synchronized(reservationLock) {
                accounting = accounting.materialize(bytes, reservedRemainder)
            }
        }

        internal fun adjustAccountedBytes(delta: Long) {
            synchronized(reservationLock) {
                accounting = accounting.adjustAccountedBytes(delta)
            }
        }

        // The count is decremented, and the entry is removed at 1, so the map never holds a zero.
        // Releasing a digest with no entry fails the check.
        private fun releasePin(digest: Sha256) {
            synchronized(reservationLock) {
                val current = pins[digest]
                check(current != null) { "Cache object was unpinned twice" }
                if (current == 1) pins.remove(digest) else pins[digest] = current - 1
            }
        }

        // Sums every regular file under the root, including partials and quarantine. addExact
        // throws on overflow.
        private fun diskUsage(): Long {
            var total = 0L
            Files.walk(root).use { paths ->
                paths
                    .filter {
                        Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
                    }.forEach { path ->
                        total = Math.addExact(total, Files.size(path))
                    }
            }
            return total
        }

        // Callers must hold reservationLock, since this reads pins and replaces accounting.
        // Candidates are regular files under objects whose names are 64 lowercase hex digits, and
        // which are neither pinned nor claimed. They are sorted by last-modified time, oldest
        // first, with the digest as a tie-breaker. Deletion stops once the reclaimed total reaches
        // the requirement. For example, a need of 100 bytes with candidates of 60 and 60 deletes
        // both and returns 120.
        private fun evictCompleteObjects(requiredBytes: Long): Long {
            if (requiredBytes <= 0L) return 0L
            val candidates = mutableListOf<EvictionCandidate>()
            Files.walk(objects).use { paths ->
                paths
                    .filter {
                        Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
                    }.forEach { path ->
                        val name = path.fileName.toString()
                        if (!LOWER_SHA256.matches(name)) return@forEach
                        val digest = Sha256(name)
                        if (!pins.containsKey(digest) && !digestOwnership.isClaimed(digest)) {
                            candidates +=
                                EvictionCandidate(
                                    digest = digest,
                                    path = path,
                                    bytes = Files.size(path),
                                    lastAccess = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS),
                                )
                        }
                    }
            }
            var reclaimed = 0L
            for (candidate in candidates.sortedWith(compareBy({ it.lastAccess }, { it.digest.value }))) {
                if (reclaimed >= requiredBytes) break
                if (pins.containsKey(candidate.digest)) continue
                // Each deletion holds a lease taken with tryAcquire, so a digest claimed since the
                // scan is skipped instead of waited on.
                val ownership = digestOwnership.tryAcquire(candidate.digest) ?: continue
                ownership.use {
                    if (pins.containsKey(candidate.digest)) return@use
                    if (Files.deleteIfExists(candidate.path)) {
                        reclaimed = Math.addExact(reclaimed, candidate.bytes)
                        accounting = accounting.adjustAccountedBytes(-candidate.bytes)
                        val parent = candidate.path.parent
                        // A parent directory other than objects itself is removed when empty;
                        // Files.delete fails on a non-empty directory, and runCatching swallows
                        // that.
                        if (parent != objects) runCatching { Files.delete(parent) }
                    }
                }
            }
            return reclaimed
        }

        private fun validateExpectedBytes(expectedBytes: Long) {
            // Zero or negative sizes are refused, which keeps the chunk-count formula in begin
            // from seeing expectedBytes of 0.
            require(expectedBytes > 0L) { "expected object size must be positive" }
        }

        internal fun persistReceived(
            digest: Sha256,
            metadata: PartialMetadata,
        ) {
            // The entry point a session uses to save its received-chunk bitmap at a checkpoint.
            persistPartialMetadata(digest, metadata)
        }

        // Each of the three steps is attempted even if an earlier one throws, and their failures
        // are merged. Releasing the leftover reservation returns any space never written. For
        // example, reserving 20000 and growing the file by 15000 leaves 5000 to release here.
        internal fun finishSession(
            session: TransferSession,
            ownership: DigestOwnershipRegistry.Lease,
            reservation: Long,
        ) {
            var failure: Throwable? = null
            try {
                releaseReservation(reservation)
            } catch (error: Throwable) {
                failure = error
            }
            try {
                ownership.close()
            } catch (error: Throwable) {
                failure = combineCloseFailures(failure, error)
            }
            try {
                unregisterTransferSession(session)
            } catch (error: Throwable) {
                failure = combineCloseFailures(failure, error)
            }
            failure?.let { throw it }
        }

        // reservation is still 0 when begin fails before reserve. Cleanup errors are passed to
        // combineFailures with the original error instead of replacing it, and the caller rethrows
        // the original.
        private fun cleanupFailedBegin(
            ownership: DigestOwnershipRegistry.Lease,
            reservation: Long,
            original: Throwable,
        ) {
            try {
                releaseReservation(reservation)
            } catch (error: Throwable) {
                combineFailures(original, error)
            }
            try {
                ownership.close()
            } catch (error: Throwable) {
                combineFailures(original, error)
            }
        }

        // finishOperation runs in finally, so an operation that throws still gives up its
        // admission and can wake a waiting close.
        private fun <T> admittedOperation(operation: () -> T): T {
            startOperation()
            try {
                return operation()
            } finally {
                finishOperation()
            }
        }

        // Admission is reentrant per thread: a nested call only raises the depth. The open check
        // runs for nested calls too, so a nested admission made after another thread started close
        // throws.
        private fun startOperation() {
            lifecycleLock.withLock {
                val thread = Thread.currentThread()
                val threadDepth = operationDepths[thread]
                ensureOpenLocked()
                if (threadDepth == null) {
                    check(operationsInProgress < Int.MAX_VALUE) {
                        "Cache operation admission count overflow"
                    }
                    operationDepths[thread] = 1
                    operationsInProgress += 1
                } else {
                    check(threadDepth < Int.MAX_VALUE) { "Cache operation nesting depth overflow" }
                    operationDepths[thread] = threadDepth + 1
                }
            }
        }

        private fun finishOperation() {
            lifecycleLock.withLock {
                val thread = Thread.currentThread()
                val threadDepth = operationDepths[thread]
                check(threadDepth != null) {
                    "Cache operation admission was finalized twice"
                }
                if (threadDepth == 1) {
                    operationDepths.remove(thread)
                    check(operationsInProgress > 0) {
                        "Cache operation admission count underflow"
                    }
                    operationsInProgress -= 1
                } else {
                    operationDepths[thread] = threadDepth - 1
                }
                // Only the last departing thread matters to close, which waits for
                // operationsInProgress to reach zero.
                if (lifecycleState != CacheLifecycleState.OPEN && operationsInProgress == 0) {
                    lifecycleChanged.signalAll()
                }
            }
        }

        private fun registerTransferSession(session: TransferSession) {
            lifecycleLock.withLock {
                // This check and close's state change with its snapshot both happen under
                // lifecycleLock. A new session is therefore either in close's snapshot or refused
                // here.
                ensureOpenLocked()
                check(transferSessions.add(session)) {
                    "Transfer session was registered twice"
                }
                val current = activeTransfers.incrementAndGet()
                check(current == transferSessions.size) {
                    "Cache active transfer registry diverged"
                }
            }
        }

        private fun unregisterTransferSession(session: TransferSession) {
            lifecycleLock.withLock {
                // A second unregister of the same session fails here instead of driving
                // activeTransfers negative.
                check(transferSessions.remove(session)) {
                    "Transfer session was finalized twice"
                }
                val current = activeTransfers.decrementAndGet()
                check(current >= 0 && current == transferSessions.size) {
                    "Cache active transfer registry diverged"
                }
            }
        }

        private fun rejectReentrantCloseLocked() {
            // Thread.holdsLock finds a caller that is inside a synchronized method of a registered
            // session.
            check(transferSessions.none { Thread.holdsLock(it) }) {
                "Cache cannot close while the current thread holds a transfer session monitor"
            }
            check(!operationDepths.containsKey(Thread.currentThread())) {
                "Cache cannot close reentrantly from an admitted cache operation"
            }
        }

        private fun ensureOpenLocked() {
            check(lifecycleState == CacheLifecycleState.OPEN) {
                "Cache is ${lifecycleState.name.lowercase()}"
            }
        }

        private fun ensureOpen() {
            // Reads the volatile state once without the lock, so the result is a snapshot that
            // close may overtake right after.
            val current = lifecycleState
            check(current == CacheLifecycleState.OPEN) {
                "Cache is ${current.name.lowercase()}"
            }
        }

        // Owns one digest's partial file while it is open. Every public method is synchronized on
        // the session and runs as an admitted cache operation through sessionOperation. Each path
        // that ends the session, whether close, commit or a chunk conflict, ends in finishSession,
        // which returns the reservation and lease and unregisters the session.
        class TransferSession
            internal constructor(
                private val owner: ContentAddressedCache,
                val digest: Sha256,
                val totalBytes: Long,
                val chunkBytes: Int,
                val chunkCount: Int,
                received: BitSet,
                private val part: Path,
                private val channel: FileChannel,
                private val ownership: DigestOwnershipRegistry.Lease,
                private var reservation: Long,
            ) : AutoCloseable {
                // Copied so the caller's BitSet is never shared with or changed by the session.
                private val received = received.clone() as BitSet
                private var checkpointed = received.clone() as BitSet
                // Counts new chunks written since the last saved metadata; a checkpoint happens at
                // CHECKPOINT_CHUNKS.
                private var dirtyChunks = 0
                private var closed = false
                private var committed = false
                // Set for the length of one session operation, so that close or a second operation
                // called from within it is refused.
                private var operationActive = false

                // The offset and expected length come from the index. With a total of 50000 and
                // 24576-byte chunks, index 2 has offset 49152 and expects min(24576, 848) = 848
                // bytes. A chunk already received is read back and compared, and a mismatch
                // discards the whole partial through poisonAndThrow. A new chunk is written, its
                // bitmap bit is set, and the metadata is saved every 64 new chunks.
                @Synchronized
                @Throws(IOException::class)
                fun writeChunk(
                    index: Int,
                    data: ByteArray,
                ): Boolean =
                    sessionOperation {
                        ensureOpen()
                        require(index in 0 until chunkCount) { "Chunk index is out of range" }
                        val offset = Math.multiplyExact(index.toLong(), chunkBytes.toLong())
                        val expected = minOf(chunkBytes.toLong(), Math.subtractExact(totalBytes, offset)).toInt()
                        require(data.size == expected) {
                            "Chunk $index has ${data.size} bytes, expected $expected"
                        }
                        // A repeated chunk must match what was already written.
                        if (received[index]) {
                            val existing = ByteBuffer.allocate(expected)
                            readFully(channel, existing, offset)
                            if (!Arrays.equals(existing.array(), data)) {
                                poisonAndThrow(
                                    ChunkConflictException("Conflicting duplicate chunk $index"),
                                )
                            }
                            // An identical duplicate is accepted without rewriting and without
                            // counting toward a checkpoint.
                            return@sessionOperation true
                        }
                        val before = channel.size()
                        writeFully(channel, ByteBuffer.wrap(data), offset)
                        // Growth is zero when a chunk lands inside bytes already present, for
                        // example in a resumed partial file that is already full length.
                        val growth = Math.subtractExact(channel.size(), before)
                        if (growth > 0L) {
                            // With 20000 bytes still reserved and 24576 bytes of growth,
                            // materialize gets (24576, 20000) and the reservation drops to 0.
                            val consumed = minOf(growth, reservation)
                            owner.materialize(growth, consumed)
                            reservation = Math.subtractExact(reservation, consumed)
                        }
                        received.set(index)
                        dirtyChunks = Math.addExact(dirtyChunks, 1)
                        if (dirtyChunks >= CHECKPOINT_CHUNKS) checkpoint()
                        true
                    }

                @Synchronized
                fun complete(): Boolean = received.nextClearBit(0) >= chunkCount

                @Synchronized
                @Throws(Exception::class)
                fun commit(validator: ArtifactValidator): Path =
                    sessionOperation { commitInternal(validator, retainPin = false).publication.path }

                @Synchronized
                internal fun commitWithDisposition(validator: ArtifactValidator): CachePublication =
                    sessionOperation { commitInternal(validator, retainPin = false).publication }

                @Synchronized
                internal fun commitAndPin(validator: ArtifactValidator): ValidatedCacheCommit =
                    sessionOperation {
                        // With retainPin true, commitInternal either returns a pin or throws, so
                        // the fallback error is not reached by that path.
                        val committed = commitInternal(validator, retainPin = true)
                        ValidatedCacheCommit(
                            committed.publication,
                            committed.pin ?: error("Required value was null."),
                        )
                    }

                private data class CacheCommitInternal(
                    val publication: CachePublication,
                    val pin: PinnedObject?,
                )

                // Forces data and file metadata to disk, then closes the channel before publish
                // reads the partial. committed is set only after publish, and the pin if one was
                // asked for, both succeed. The finally block always ends the session. After
                // success, closeInternal skips the checkpoint because committed is true. After a
                // failure the channel is usually already closed, so the checkpoint is skipped as
                // well.
                private fun commitInternal(
                    validator: ArtifactValidator,
                    retainPin: Boolean,
                ): CacheCommitInternal {
                    ensureOpen()
                    check(complete()) { "Transfer is incomplete" }
                    var failure: Throwable? = null
                    try {
                        channel.force(true)
                        channel.close()
                        val publication = owner.publish(digest, totalBytes, part, validator)
                        val pin =
                            if (retainPin) {
                                owner.pinVerified(digest, totalBytes, publication.verifiedIdentity)
                                    ?: throw DigestMismatchException(
                                        "Committed object ${digest.value} vanished before it could be pinned",
                                    )
                            } else {
                                null
                            }
                        committed = true
                        return CacheCommitInternal(publication, pin)
                    } catch (error: Throwable) {
                        failure = error
                        throw error
                    } finally {
                        // A cleanup failure only replaces the original failure when combining yields a new one.
                        try {
                            closeInternal()
                        } catch (error: Throwable) {
                            // With no earlier failure the cleanup error is thrown as is.
                            val primary = failure ?: throw error
                            val combined = combineCloseFailures(primary, error)
                            if (combined !== primary) throw combined
                        }
                    }
                }

                @Synchronized
                override fun close() {
                    // A validator or other code running inside an operation of this session cannot
                    // close it.
                    if (operationActive) {
                        throw IllegalStateException(
                            "Transfer session cannot close reentrantly during an active operation",
                        )
                    }
                    closeInternal()
                }

                // Unsaved progress is saved only for an uncommitted session whose channel is still
                // open. closed is set before finishSession, so a second call returns at once and
                // the session is never finished twice, even if finishSession throws.
                private fun closeInternal() {
                    if (closed) return
                    var failure: Throwable? = null
                    if (channel.isOpen && !committed && dirtyChunks > 0) {
                        try {
                            checkpoint()
                        } catch (error: Throwable) {
                            failure = error
                        }
                    }
                    try {
                        if (channel.isOpen) channel.close()
                    } catch (error: Throwable) {
                        failure = combineCloseFailures(failure, error)
                    }
                    closed = true
                    try {
                        owner.finishSession(this, ownership, reservation)
                    } catch (error: Throwable) {
                        failure = combineCloseFailures(failure, error)
                    }
                    failure?.let { throw it }
                }

                private fun checkpoint() {
                    if (dirtyChunks == 0) return
                    // Data is forced before the bitmap is saved, so the saved metadata does not
                    // claim chunks whose bytes might not be on disk. The bitmap is cloned so that
                    // later writes do not change the saved copy.
                    channel.force(false)
                    owner.persistReceived(digest, PartialMetadata(totalBytes, chunkBytes, received.clone() as BitSet))
                    checkpointed = received.clone() as BitSet
                    dirtyChunks = 0
                }

                private fun ensureOpen() {
                    check(!closed && !committed) { "Transfer session is closed" }
                }

                private fun <T> sessionOperation(operation: () -> T): T {
                    // Because synchronized is reentrant, the same thread can call back into this
                    // session from inside an operation; this check refuses that.
                    check(!operationActive) { "Transfer session operation is already active" }
                    operationActive = true
                    try {
                        return owner.admittedOperation(operation)
                    } finally {
                        operationActive = false
                    }
                }

                // Used when a duplicate chunk conflicts. It closes the channel, discards the
                // partial and its metadata, clears both bitmaps, marks the session closed and
                // finishes it. Cleanup errors are merged into the conflict exception, which is
                // always thrown at the end.
                private fun poisonAndThrow(initialFailure: Throwable): Nothing {
                    var failure = initialFailure
                    try {
                        if (channel.isOpen) channel.close()
                    } catch (error: Throwable) {
                        failure = combineCloseFailures(failure, error)
                    }
                    try {
                        owner.discardPartial(digest)
                    } catch (error: Throwable) {
                        failure = combineCloseFailures(failure, error)
                    } finally {
                        dirtyChunks = 0
                        received.clear()
                        checkpointed.clear()
                        closed = true
                        try {
                            owner.finishSession(this, ownership, reservation)
                        } catch (error: Throwable) {
                            failure = combineCloseFailures(failure, error)
                        }
                    }
                    throw failure
                }
            }

        // Holds one pin count on a digest. While any pin is open, eviction skips the object at
        // path. close is idempotent, so the count drops once per PinnedObject.
        class PinnedObject
            internal constructor(
                private val owner: ContentAddressedCache,
                private val digest: Sha256,
                val path: Path,
            ) : AutoCloseable {
                private var closed = false

                @Synchronized
                override fun close() {
                    if (closed) return
                    closed = true
                    owner.releasePin(digest)
                }
            }

        companion object {
            /**
             * 24576 bytes is 24 KiB. At CHECKPOINT_CHUNKS = 64 full chunks, a checkpoint comes
             * every 64 * 24576 = 1572864 bytes written.
             */
            const val MAX_CHUNK_BYTES = 24576
            private const val CHECKPOINT_CHUNKS = 64
            /**
             * Regex.matches needs the whole string to match, so only names of exactly 64 lowercase
             * hex digits pass.
             */
            private val LOWER_SHA256 = Regex("[0-9a-f]{64}")
        }
    }
