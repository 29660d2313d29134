/*
 * Keeps objects on disk under a root directory, keyed by SHA-256 digest, and lets callers build an
 * object from fixed-size chunks that arrive in any order through a TransferSession. A finished
 * session is handed to publish. Byte usage is held against a quota under reservationLock. begin
 * reserves the bytes still missing, writes turn that reservation into materialized bytes, and
 * reserve evicts the oldest unpinned, unclaimed complete objects when room runs short. Pins and
 * digest ownership leases keep objects out of eviction while they are in use. Each public entry
 * point runs inside admittedOperation, so close can shut the registered sessions and then wait for
 * admitted work to drain.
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
import java.util.BitSet
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink

/**
 * By default the quota is 2 GiB and a single object may be at most 64 MiB. The init block rejects
 * any configuration in which one object could not fit inside the quota.
 */
internal class ContentAddressedCache @JvmOverloads constructor(
    root: Path,
    private val quotaBytes: Long = 2_147_483_648L,
    internal val maximumObjectBytes: Long = 67_108_864L,
    private val maximumPartials: Int = 64,
) : AutoCloseable {
    companion object {
        /**
         * Bounds chunkBytes in begin, while MAX_CHUNKS bounds the chunk count, so a chunk index
         * always fits an Int. For example, a 64 MiB object needs 2731 chunks of this size, but
         * with chunkBytes of 1 it would need 67,108,864 chunks and be rejected.
         */
        const val MAX_CHUNK_BYTES = 24_576
        const val MAX_CHUNKS = 1_000_000
        /**
         * Upper limit that the constructor allows for maximumPartials.
         */
        private const val MAX_PARTIALS_HARD = 4096
        /**
         * Entry limit passed to every boundedWalk over the cache directories.
         */
        private const val MAX_CACHE_FILES = 65_536
        /**
         * writeChunk checkpoints after this many newly written chunks, so at most 63 written
         * chunks are unrecorded in the partial metadata at any moment.
         */
        private const val CHECKPOINT_CHUNKS = 64
        /**
         * Only file names of exactly 64 lowercase hex characters count as digests. recover deletes
         * other partial names, and eviction skips other object names.
         */
        private val LOWER_SHA256 = Regex("[0-9a-f]{64}")
    }

    /**
     * The root is made absolute and normalized so the symbolic-link checks and the comparisons
     * against the subdirectories use one stable form.
     */
    internal val root: Path = root.toAbsolutePath().normalize()
    internal val objects: Path = this.root.resolve("objects")
    internal val partials: Path = this.root.resolve("partials")
    internal val quarantine: Path = this.root.resolve("quarantine")
    /**
     * recover rebuilds this set from every .part file that has a matching .meta file.
     */
    internal val knownPartials = ConcurrentHashMap.newKeySet<Sha256>()
    /**
     * A transfer session holds the lease for its digest from begin until finishSession. Eviction
     * skips any digest whose lease is claimed.
     */
    private val digestOwnership = DigestOwnershipRegistry()
    /**
     * Mirrors transferSessions.size. Registration and unregistration check the two against each
     * other, and close checks that both are zero.
     */
    private val activeTransfers = AtomicInteger()
    /**
     * Guards pins, accounting, and every check-then-delete or verify-then-pin sequence on object
     * files, so eviction cannot interleave with a pin.
     */
    private val reservationLock = Any()
    /**
     * Pin count per digest. A missing entry means unpinned, and an entry is removed rather than
     * stored as zero.
     */
    private val pins = HashMap<Sha256, Int>()
    /**
     * Each change assigns the value returned by a CacheByteAccounting method, and every such
     * assignment happens under reservationLock.
     */
    private var accounting = CacheByteAccounting()

    /**
     * Guards transferSessions, operationDepths, operationsInProgress, closingThread and
     * terminalCloseFailure. lifecycleChanged is signalled when admissions drain during closing and
     * when close finishes.
     */
    private val lifecycleLock = ReentrantLock()
    private val lifecycleChanged = lifecycleLock.newCondition()
    /**
     * Sessions are tracked by identity, so two sessions never collapse into one entry.
     */
    private val transferSessions = Collections.newSetFromMap(IdentityHashMap<TransferSession, Boolean>())
    /**
     * Nesting depth per thread. A thread is counted once in operationsInProgress however deeply
     * its admitted calls nest.
     */
    private val operationDepths = IdentityHashMap<Thread, Int>()
    private var operationsInProgress = 0
    private var closingThread: Thread? = null
    /**
     * Stored failure that every later close call rethrows.
     */
    private var terminalCloseFailure: Throwable? = null

    /**
     * Volatile so ensureOpen can read the state without taking lifecycleLock.
     */
    @Volatile
    private var lifecycleState = CacheLifecycleState.OPEN

    /**
     * The arguments are validated before anything touches disk. The symbolic-link check runs
     * before createDirectories so a linked root is never followed, and recover runs last, once all
     * three subdirectories exist.
     */
    init {
        require(quotaBytes > 0) { "quotaBytes must be positive" }
        require(maximumObjectBytes in 1..quotaBytes) { "maximumObjectBytes must be inside the cache quota" }
        require(maximumPartials in 1..MAX_PARTIALS_HARD) { "maximumPartials is outside 1..$MAX_PARTIALS_HARD" }
        require(!Files.isSymbolicLink(this.root)) { "Cache root must not be a symbolic link" }
        Files.createDirectories(this.root)
        requireNoSymlinkPath(this.root, this.root)
        Files.createDirectories(objects)
        Files.createDirectories(partials)
        Files.createDirectories(quarantine)
        recover()
    }

    @Throws(IOException::class)
    fun inventory(digest: Sha256, expectedBytes: Long): CacheInventory = admittedOperation {
        synchronized(reservationLock) {
            validateExpectedBytes(expectedBytes)
            val objectPath = objectPath(digest)
            // NOFOLLOW_LINKS makes a symbolic link at the object path count as present instead of
            // being resolved.
            if (objectPath.exists(LinkOption.NOFOLLOW_LINKS)) {
                if (verifyObject(objectPath, digest, expectedBytes)) {
                    discardPartial(digest)
                    touchVerified(objectPath)
                    return@synchronized CacheInventory(CacheInventoryState.COMPLETE, BitSet())
                }
                quarantineCorrupt(objectPath, digest)
            }
            val metadata = readPartialMetadata(digest)
                ?: return@synchronized CacheInventory(CacheInventoryState.MISSING, BitSet())
            // A partial recorded for another size cannot be resumed. For example, a partial of
            // 1000 bytes checked against an expectation of 1200 is discarded and reported MISSING.
            if (metadata.totalBytes != expectedBytes) {
                discardPartial(digest)
                return@synchronized CacheInventory(CacheInventoryState.MISSING, BitSet())
            }
            // The chunk size is returned so the caller resumes with the same chunkBytes, because
            // begin discards a partial whose chunk size differs.
            CacheInventory(CacheInventoryState.PARTIAL, metadata.received, metadata.chunkBytes)
        }
    }

    @Throws(IOException::class)
    fun begin(digest: Sha256, expectedBytes: Long, chunkBytes: Int): TransferSession = admittedOperation {
        validateExpectedBytes(expectedBytes)
        require(chunkBytes in 1..MAX_CHUNK_BYTES) { "chunkBytes is outside 1..$MAX_CHUNK_BYTES" }
        // Ceiling division with an overflow check. For example, 50,000 bytes in 24,576-byte chunks
        // gives (50,000 + 24,575) / 24,576 = 3 chunks.
        val requiredChunks = if (expectedBytes == 0L) 0L else Math.addExact(expectedBytes, chunkBytes - 1L) / chunkBytes
        require(requiredChunks in 1L..MAX_CHUNKS.toLong()) {
            "chunk count is outside 1..$MAX_CHUNKS"
        }
        val chunkCount = requiredChunks.toInt()
        // The lease is taken before any file is inspected. From here on, every failure path must
        // release it, either through cleanupFailedBegin or through the session.
        val ownership = digestOwnership.acquire(digest)
        // Stays zero until reserve succeeds, so cleanupFailedBegin releases exactly what was
        // reserved.
        var reservation = 0L
        try {
            // Re-reads the state, since close may have started after this call was admitted.
            ensureOpen()
            val finalPath = objectPath(digest)
            // Only a verified object stops the transfer. An object that is present but fails
            // verification is left in place here.
            if (finalPath.exists(LinkOption.NOFOLLOW_LINKS) && verifyObject(finalPath, digest, expectedBytes)) {
                throw CacheObjectAlreadyCompleteException("Object ${digest.value} is already complete")
            }

            val existing = readPartialMetadata(digest)
            // A partial is reused only when both the total size and the chunk size match.
            // Otherwise it is discarded and the transfer starts from an empty bitmap.
            val metadata = if (existing != null && (existing.totalBytes != expectedBytes || existing.chunkBytes != chunkBytes)) {
                discardPartial(digest)
                null
            } else {
                existing
            }
            val effectiveMetadata = metadata ?: run {
                // The partial-count limit applies only when a new partial is created. Resuming an
                // existing partial is exempt.
                enforcePartialCount()
                PartialMetadata(expectedBytes, chunkBytes, BitSet())
            }
            val part = partialPath(digest)
            requireNoSymlinkPath(root, part)
            if (part.exists(LinkOption.NOFOLLOW_LINKS) && !part.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("Partial is not a regular file: $part")
            }
            // Bytes already in the partial file are subtracted from the reservation, capped at the
            // expected size. For example, an expected size of 50,000 with 30,000 bytes on disk
            // reserves 20,000.
            val existingBytes = if (part.exists(LinkOption.NOFOLLOW_LINKS)) Files.size(part).coerceAtMost(expectedBytes) else 0L
            // May evict complete objects, or throw CacheFullException before any metadata is
            // written.
            reservation = reserve(Math.subtractExact(expectedBytes, existingBytes))

            // Metadata is written only for a fresh partial, and only after the reservation
            // succeeded.
            if (metadata == null) {
                persistPartialMetadata(digest, effectiveMetadata)
            }
            // The options omit TRUNCATE_EXISTING, so a resumed partial keeps the bytes already
            // written.
            val channel = FileChannel.open(
                part,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
            )
            try {
                val session = TransferSession(
                    owner = this,
                    digest = digest,
                    totalBytes = expectedBytes,
                    chunkBytes = chunkBytes,
                    chunkCount = chunkCount,
                    received = effectiveMetadata.received,
                    part = part,
                    channel = channel,
                    ownership = ownership,
                    reservation = reservation,
                )
                // Fails once closing has begun. The channel is then closed here, and the outer
                // catch releases the reservation and the lease.
                registerTransferSession(session)
                session
            } catch (failure: Throwable) {
                try {
                    channel.close()
                } catch (cleanupFailure: Throwable) {
                    // The cleanup failure is passed with the original to combineFailures, and the
                    // original is the one rethrown.
                    combineFailures(failure, cleanupFailure)
                }
                throw failure
            }
        } catch (failure: Throwable) {
            // Runs for every failure, including CacheObjectAlreadyCompleteException.
            cleanupFailedBegin(ownership, reservation, failure)
            throw failure
        }
    }

    @Throws(IOException::class)
    fun verifiedObject(digest: Sha256, expectedBytes: Long): Path? = admittedOperation {
        synchronized(reservationLock) {
            validateExpectedBytes(expectedBytes)
            val path = objectPath(digest)
            if (path.exists(LinkOption.NOFOLLOW_LINKS) && verifyObject(path, digest, expectedBytes)) {
                discardPartial(digest)
                touchVerified(path)
                path
            } else {
                null
            }
        }
    }

    /**
     * Verification and the pin increment happen under one hold of reservationLock, so eviction,
     * which runs under the same lock, cannot delete the file between them. The method is not
     * admitted itself, and its only caller runs inside an admission.
     */
    private fun pinCore(digest: Sha256, expectedBytes: Long): PinnedObject? = synchronized(reservationLock) {
        validateExpectedBytes(expectedBytes)
        val path = objectPath(digest)
        if (!path.exists(LinkOption.NOFOLLOW_LINKS)) return@synchronized null
        if (!verifyObject(path, digest, expectedBytes)) {
            quarantineCorrupt(path, digest)
            return@synchronized null
        }
        discardPartial(digest)
        touchVerified(path)
        val currentPins = pins[digest] ?: 0
        // Refuses to wrap the pin count past Int.MAX_VALUE.
        check(currentPins < Int.MAX_VALUE) { "Cache pin count overflow for ${digest.value}" }
        pins[digest] = currentPins + 1
        PinnedObject(this, digest, path)
    }

    /**
     * Pins the object at its final path if its file identity still matches [verifiedIdentity].
     *
     * The identity check and the pin happen under [reservationLock], so eviction cannot remove the
     * file in between.
     */
    internal fun pinVerified(
        digest: Sha256,
        expectedBytes: Long,
        verifiedIdentity: FileIdentity,
    ): PinnedObject? = synchronized(reservationLock) {
        validateExpectedBytes(expectedBytes)
        val path = objectPath(digest)
        // Compares fileIdentity instead of re-hashing the file. Any difference returns null
        // without quarantining the file.
        if (fileIdentity(path, expectedBytes) != verifiedIdentity) return@synchronized null
        discardPartial(digest)
        touchVerified(path)
        val currentPins = pins[digest] ?: 0
        check(currentPins < Int.MAX_VALUE) { "Cache pin count overflow for ${digest.value}" }
        pins[digest] = currentPins + 1
        PinnedObject(this, digest, path)
    }

    /**
     * Pins the object, runs [validator] on it and re-verifies the digest afterwards. An object that
     * changed meanwhile is removed from the cache and reported missing. The pin is released unless
     * it is handed to the caller inside a valid result.
     */
    internal fun validatedPin(
        digest: Sha256,
        expectedBytes: Long,
        validator: ArtifactValidator,
    ): ValidatedPinResult = admittedOperation {
        // Admission covers the validator too, so close waits for validation to finish.
        validatedPinCore(digest, expectedBytes, validator)
    }

    private fun validatedPinCore(
        digest: Sha256,
        expectedBytes: Long,
        validator: ArtifactValidator,
    ): ValidatedPinResult {
        // A missing or corrupt object returns Missing before the validator ever runs.
        val pin = pinCore(digest, expectedBytes) ?: return ValidatedPinResult.Missing
        var ownershipTransferred = false
        try {
            // The validator runs without reservationLock. Only InvalidArtifactException becomes a
            // result, and any other exception propagates while the finally block releases the pin.
            val transientValidationFailure = try {
                validator.validate(pin.path)
                null
            } catch (failure: InvalidArtifactException) {
                failure
            }
            // The object is re-verified under the lock, because the file could have been replaced
            // while the validator ran unlocked.
            val stable = synchronized(reservationLock) {
                var validatedReplacementEscapedFinalPath = false
                val verifiedAtValidatedPath = try {
                    verifyObject(pin.path, digest, expectedBytes)
                } catch (_: NoSuchFileException) {
                    false
                } catch (_: IllegalArgumentException) {
                    validatedReplacementEscapedFinalPath = true
                    false
                }
                if (verifiedAtValidatedPath) {
                    true
                } else {
                    // A path that now resolves through a symbolic link has its link removed instead
                    // of being quarantined through it.
                    if (validatedReplacementEscapedFinalPath) {
                        runCatching { deleteFirstSymlinkComponent(pin.path) }
                    } else {
                        // Quarantine failures are swallowed, since the result is Missing either
                        // way.
                        try {
                            quarantineCorrupt(pin.path, digest)
                        } catch (_: IOException) {
                        } catch (_: IllegalArgumentException) {
                        }
                    }
                    false
                }
            }
            // Stability is decided before the validator outcome. An object that changed during
            // validation therefore reports Missing even if the validator rejected it.
            return if (!stable) {
                ValidatedPinResult.Missing
            } else {
                transientValidationFailure?.let { failure ->
                    ValidatedPinResult.InvalidArtifact(
                        failure.message ?: "Artifact is invalid for its offered kind"
                    )
                } ?: run {
                    // Set before returning so the finally block does not close a pin that now
                    // belongs to the caller.
                    ownershipTransferred = true
                    ValidatedPinResult.Valid(pin)
                }
            }
        } finally {
            if (!ownershipTransferred) pin.close()
        }
    }

    /**
     * Close has three phases. It switches to CLOSING under the lock, closes the snapshotted
     * sessions outside the lock, and then waits for admissions before marking the cache CLOSED.
     */
    override fun close() {
        val sessionsToClose = lifecycleLock.withLock {
            // A thread inside an admitted operation would wait forever for operationsInProgress to
            // reach zero, so such a thread is rejected before the state changes.
            rejectReentrantCloseLocked()
            when (lifecycleState) {
                CacheLifecycleState.CLOSED -> {
                    terminalCloseFailure?.let { throw it }
                    return
                }
                // Concurrent callers wait for the first closer and then rethrow the same stored
                // failure.
                CacheLifecycleState.CLOSING -> {
                    check(closingThread != Thread.currentThread()) { "Cache close is not reentrant" }
                    while (lifecycleState != CacheLifecycleState.CLOSED) {
                        lifecycleChanged.awaitUninterruptibly()
                    }
                    terminalCloseFailure?.let { throw it }
                    return
                }
                CacheLifecycleState.OPEN -> {
                    // The snapshot is taken under the lock. CLOSING blocks new admissions and
                    // registrations, so the set of sessions can only shrink after this point.
                    val drained = transferSessions.toList()
                    lifecycleState = CacheLifecycleState.CLOSING
                    closingThread = Thread.currentThread()
                    drained
                }
            }
        }

        var failure: Throwable? = null
        try {
            // Close the snapshotted transfer sessions outside the lifecycle lock.
            sessionsToClose.forEach { session ->
                try {
                    // Each failure is collected rather than thrown, so every snapshotted session
                    // still gets closed.
                    session.close()
                } catch (caught: Throwable) {
                    failure = combineCloseFailures(failure, caught)
                }
            }
        } finally {
            // Wait for admitted operations to drain, then record the outcome and mark the cache closed.
            lifecycleLock.withLock {
                // finishOperation signals whenever the admission count reaches zero while the
                // cache is not OPEN.
                while (operationsInProgress != 0) lifecycleChanged.awaitUninterruptibly()
                // Leftover sessions or admissions become failures, but the cache is still marked
                // CLOSED.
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
                // Stored so later close calls rethrow the same outcome.
                terminalCloseFailure = failure
                lifecycleState = CacheLifecycleState.CLOSED
                closingThread = null
                lifecycleChanged.signalAll()
            }
        }

        failure?.let { throw it }
    }

    /**
     * The first walk rejects any symbolic link under the root and deletes .tmp files. The second
     * keeps .part and .meta files only in matching pairs. Finally, the pass rebuilds
     * knownPartials, reconciles accounting with the bytes on disk and evicts down to the quota.
     */
    private fun recover() {
        boundedWalk(root, MAX_CACHE_FILES).use { entries ->
            entries.forEach { path ->
                if (path.isSymbolicLink()) {
                    throw IOException("Cache contains a symbolic link: $path")
                }
                // Matches .tmp files anywhere under the root, not only inside partials.
                if (path.fileName.toString().endsWith(".tmp")) Files.deleteIfExists(path)
            }
        }

        val survivingPartials = ArrayList<Sha256>()
        boundedWalk(partials, MAX_CACHE_FILES).use { entries ->
            entries
                .filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }
                .forEach { path ->
                val name = path.fileName.toString()
                when {
                    name.endsWith(".part") -> {
                        val hex = name.removeSuffix(".part")
                        if (LOWER_SHA256.matches(hex)) {
                            val digest = Sha256(hex)
                            val metadata = partialMetadataPath(digest)
                            // A .part file survives only if its .meta partner is a regular file.
                            if (metadata.isRegularFile(LinkOption.NOFOLLOW_LINKS)) survivingPartials.add(digest)
                            else Files.deleteIfExists(path)
                        } else {
                            Files.deleteIfExists(path)
                        }
                    }
                    name.endsWith(".meta") -> {
                        val hex = name.removeSuffix(".meta")
                        if (LOWER_SHA256.matches(hex)) {
                            val digest = Sha256(hex)
                            val part = partialPath(digest)
                            // A .meta file survives only if its .part partner is a regular file.
                            // Files in partials with any other suffix are left untouched.
                            if (!part.isRegularFile(LinkOption.NOFOLLOW_LINKS)) Files.deleteIfExists(path)
                        } else {
                            Files.deleteIfExists(path)
                        }
                    }
                }
            }
        }

        synchronized(reservationLock) {
            knownPartials.clear()
            knownPartials.addAll(survivingPartials)
            accounting = accounting.reconcile(diskUsage())
            // With additionalBytes at zero, this asks how far the existing usage exceeds the
            // quota.
            val requiredBytes = accounting.evictionRequiredFor(additionalBytes = 0L, totalQuota = quotaBytes)
            // Throws when pinned, claimed, partial or quarantined bytes alone exceed the quota.
            if (requiredBytes > 0L && evictCompleteObjects(requiredBytes) < requiredBytes) {
                throw IOException("Existing non-evictable cache state exceeds configured quota")
            }
        }
    }

    @Throws(CacheFullException::class)
    private fun reserve(bytes: Long): Long = synchronized(reservationLock) {
        val requiredBytes = accounting.evictionRequiredFor(bytes, quotaBytes)
        // When eviction frees too little, the objects it already deleted stay deleted, but nothing
        // is reserved.
        if (requiredBytes > 0L && evictCompleteObjects(requiredBytes) < requiredBytes) {
            throw CacheFullException("Cache quota would be exceeded and no unpinned complete object can be evicted")
        }
        accounting = accounting.reserve(bytes)
        bytes
    }

    private fun releaseReservation(bytes: Long) {
        synchronized(reservationLock) {
            accounting = accounting.releaseReservation(bytes)
        }
    }

    /**
     * Records materialized file growth, of which the reserved part was drawn from the reservation.
     */
    private fun materialize(bytes: Long, reserved: Long) {
        synchronized(reservationLock) {
            accounting = accounting.materialize(bytes, reserved)
        }
    }

    internal fun adjustAccountedBytes(delta: Long) {
        synchronized(reservationLock) {
            accounting = accounting.adjustAccountedBytes(delta)
        }
    }

    /**
     * A release with no entry throws. At a count of one the entry is removed, so an absent key
     * always means unpinned.
     */
    private fun releasePin(digest: Sha256) = synchronized(reservationLock) {
        val currentPins = pins[digest] ?: throw IllegalStateException("Cache object was unpinned twice")
        if (currentPins == 1) pins.remove(digest) else {
            pins[digest] = currentPins - 1
        }
    }

    /**
     * Sums every regular file under the root, including partials, metadata and quarantine.
     * addExact throws rather than wrapping.
     */
    private fun diskUsage(): Long {
        var bytes = 0L
        boundedWalk(root, MAX_CACHE_FILES).use { entries ->
            entries.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.forEach { bytes = Math.addExact(bytes, Files.size(it)) }
        }
        return bytes
    }

    /**
     * Both callers hold reservationLock. Candidates are regular object files with digest names
     * that are neither pinned nor claimed, ordered by oldest modification time, with ties broken
     * by digest.
     */
    private fun evictCompleteObjects(requiredBytes: Long): Long {
        if (requiredBytes <= 0L) return 0L
        val candidates = boundedWalk(objects, MAX_CACHE_FILES).use { entries ->
            entries.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.toList()
        }.mapNotNull { path ->
            val hex = path.fileName.toString()
            if (!LOWER_SHA256.matches(hex)) return@mapNotNull null
            val digest = Sha256(hex)
            if (pins.containsKey(digest) || digestOwnership.isClaimed(digest)) return@mapNotNull null
            EvictionCandidate(
                digest = digest,
                path = path,
                bytes = Files.size(path),
                lastAccess = Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS),
            )
        }.sortedWith(compareBy(EvictionCandidate::lastAccess).thenBy { it.digest })

        // Stops once the freed total reaches the requirement, so it may overshoot. For example, a
        // requirement of 10 MB with candidates of 8 MB and 6 MB deletes both and frees 14 MB.
        var freed = 0L
        candidates.forEach { candidate ->
            if (freed >= requiredBytes) return@forEach
            if (pins.containsKey(candidate.digest)) return@forEach
            // Claim each digest only around its check-and-delete.
            val ownership = digestOwnership.tryAcquire(candidate.digest) ?: return@forEach
            try {
                val currentPins = pins.containsKey(candidate.digest)
                if (!currentPins && Files.deleteIfExists(candidate.path)) {
                    freed = Math.addExact(freed, candidate.bytes)
                    accounting = accounting.adjustAccountedBytes(-candidate.bytes)
                    val parent = candidate.path.parent
                    // Removes the enclosing directory unless it is objects itself. The failure is
                    // ignored when that directory is not empty.
                    if (parent != objects) runCatching { Files.delete(parent) }
                }
            } finally {
                ownership.close()
            }
        }
        return freed
    }

    /**
     * Counts .part files only. With the default limit, a 64th existing partial blocks any new one.
     */
    private fun enforcePartialCount() {
        val count = boundedWalk(partials, MAX_CACHE_FILES).use { entries ->
            entries.filter {
                it.isRegularFile(LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().endsWith(".part")
            }.count()
        }.toInt()
        if (count >= maximumPartials) throw CacheFullException("Maximum partial-transfer count reached")
    }

    /**
     * Rejects zero-byte objects and anything larger than maximumObjectBytes.
     */
    private fun validateExpectedBytes(expectedBytes: Long) {
        require(expectedBytes in 1..maximumObjectBytes) { "expected object size is outside 1..$maximumObjectBytes" }
    }

    /** Persists the received-chunk metadata of a partial transfer. */
    internal fun persistReceived(digest: Sha256, metadata: PartialMetadata) {
        persistPartialMetadata(digest, metadata)
    }

    /**
     * Each of the three releases is attempted even if an earlier one failed. The first failure is
     * the primary, and later ones are combined into it.
     */
    internal fun finishSession(
        session: TransferSession,
        ownership: DigestOwnershipRegistry.Lease,
        reservation: Long,
    ) {
        var failure: Throwable? = null
        try {
            releaseReservation(reservation)
        } catch (caught: Throwable) {
            failure = caught
        }
        try {
            ownership.close()
        } catch (caught: Throwable) {
            failure = combineCloseFailures(failure, caught)
        }
        try {
            unregisterTransferSession(session)
        } catch (caught: Throwable) {
            failure = combineCloseFailures(failure, caught)
        }
        failure?.let { throw it }
    }

    /**
     * Cleanup failures are attached to the original and never thrown, because the caller rethrows
     * the original.
     */
    private fun cleanupFailedBegin(
        ownership: DigestOwnershipRegistry.Lease,
        reservation: Long,
        original: Throwable,
    ) {
        try {
            releaseReservation(reservation)
        } catch (cleanupFailure: Throwable) {
            combineFailures(original, cleanupFailure)
        }
        try {
            ownership.close()
        } catch (cleanupFailure: Throwable) {
            combineFailures(original, cleanupFailure)
        }
    }

    private fun <T> admittedOperation(operation: () -> T): T {
        startOperation()
        return try {
            operation()
        } finally {
            finishOperation()
        }
    }

    /**
     * The open check precedes the depth check, so even a nested call on the same thread is refused
     * once closing has begun.
     */
    private fun startOperation() {
        lifecycleLock.withLock {
            val currentThread = Thread.currentThread()
            val currentDepth = operationDepths[currentThread]
            ensureOpenLocked()
            if (currentDepth == null) {
                check(operationsInProgress < Int.MAX_VALUE) { "Cache operation admission count overflow" }
                operationDepths[currentThread] = 1
                operationsInProgress++
            } else {
                check(currentDepth < Int.MAX_VALUE) { "Cache operation nesting depth overflow" }
                operationDepths[currentThread] = currentDepth + 1
            }
        }
    }

    private fun finishOperation() {
        lifecycleLock.withLock {
            val currentThread = Thread.currentThread()
            val currentDepth = operationDepths[currentThread]
                ?: throw IllegalStateException("Cache operation admission was finalized twice")
            if (currentDepth == 1) {
                operationDepths.remove(currentThread)
                check(operationsInProgress > 0) { "Cache operation admission count underflow" }
                operationsInProgress--
            } else {
                operationDepths[currentThread] = currentDepth - 1
            }
            // Signals only for a waiting close, once the last admission ends.
            if (lifecycleState != CacheLifecycleState.OPEN && operationsInProgress == 0) {
                lifecycleChanged.signalAll()
            }
        }
    }

    /**
     * The open check and the add share the lock that close uses for its snapshot, so no session
     * can register after that snapshot.
     */
    private fun registerTransferSession(session: TransferSession) {
        lifecycleLock.withLock {
            ensureOpenLocked()
            check(transferSessions.add(session)) { "Transfer session was registered twice" }
            val active = activeTransfers.incrementAndGet()
            check(active == transferSessions.size) { "Cache active transfer registry diverged" }
        }
    }

    private fun unregisterTransferSession(session: TransferSession) {
        lifecycleLock.withLock {
            check(transferSessions.remove(session)) { "Transfer session was finalized twice" }
            val active = activeTransfers.decrementAndGet()
            check(active >= 0 && active == transferSessions.size) { "Cache active transfer registry diverged" }
        }
    }

    private fun rejectReentrantCloseLocked() {
        // Thread.holdsLock on each session tells whether this thread is inside a synchronized
        // session method.
        val ownsTransferMonitor = transferSessions.any { session -> Thread.holdsLock(session) }
        check(!ownsTransferMonitor) {
            "Cache cannot close while the current thread holds a transfer session monitor"
        }
        check(Thread.currentThread() !in operationDepths) {
            "Cache cannot close reentrantly from an admitted cache operation"
        }
    }

    private fun ensureOpenLocked() {
        check(lifecycleState == CacheLifecycleState.OPEN) {
            "Cache is ${lifecycleState.name.lowercase()}"
        }
    }

    /**
     * Lock-free read of the volatile state, used by begin after it acquires the lease.
     */
    private fun ensureOpen() {
        val observedState = lifecycleState
        check(observedState == CacheLifecycleState.OPEN) {
            "Cache is ${observedState.name.lowercase()}"
        }
    }

    /**
     * Holds one pin. close is synchronized and idempotent, so concurrent or repeated closes
     * release the pin exactly once.
     */
    internal class PinnedObject(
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

    /**
     * Every public method synchronizes on the session. The session owns the channel, the lease and
     * the remaining reservation until closeInternal, poisonAndThrow or a commit releases them.
     */
    internal class TransferSession(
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
        /**
         * Copied so the bitmap passed to the constructor is never mutated.
         */
        private val received = received.clone() as BitSet
        /**
         * Holds the last bitmap persisted by checkpoint.
         */
        private var checkpointed = received.clone() as BitSet
        private var dirtyChunks = 0
        private var closed = false
        private var committed = false
        /**
         * Monitors are reentrant, so this flag is what stops the same thread, for example from
         * inside a validator, from starting a second session operation or closing the session.
         */
        private var operationActive = false

        @Synchronized
        @Throws(IOException::class)
        fun writeChunk(index: Int, data: ByteArray): Boolean = sessionOperation {
            ensureOpen()
            require(index in 0 until chunkCount) { "Chunk index is out of range" }
            val offset = Math.multiplyExact(index.toLong(), chunkBytes.toLong())
            // The last chunk may be short. For example, with 50,000 total bytes and 24,576-byte
            // chunks, index 2 starts at offset 49,152 and must hold 848 bytes.
            val expectedBytes = Math.min(chunkBytes.toLong(), Math.subtractExact(totalBytes, offset)).toInt()
            require(data.size == expectedBytes) {
                "Chunk $index has ${data.size} bytes, expected $expectedBytes"
            }

            // A duplicate is compared against the bytes already on disk rather than being
            // rewritten.
            if (received.get(index)) {
                val existing = ByteBuffer.allocate(expectedBytes)
                readFully(channel, existing, offset)
                if (!existing.array().contentEquals(data)) {
                    poisonAndThrow(ChunkConflictException("Conflicting duplicate chunk $index"))
                }
                return@sessionOperation true
            }

            val sizeBeforeWrite = channel.size()
            writeFully(channel, ByteBuffer.wrap(data), offset)
            // Growth is measured from the file size. For example, writing chunk 2 first into an
            // empty file grows it to 50,000 bytes for an 848-byte payload.
            val materialized = Math.subtractExact(channel.size(), sizeBeforeWrite)
            if (materialized > 0L) {
                // The file growth, which can exceed the payload when a write lands past a gap, is
                // accounted immediately, drawing on the reservation first.
                val materializedFromReservation = minOf(materialized, reservation)
                owner.materialize(materialized, materializedFromReservation)
                reservation = Math.subtractExact(reservation, materializedFromReservation)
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
        fun commit(validator: ArtifactValidator): Path = sessionOperation {
            commitInternal(validator, pinForUse = false).publication.path
        }

        @Synchronized
        internal fun commitWithDisposition(validator: ArtifactValidator): CachePublication = sessionOperation {
            commitInternal(validator, pinForUse = false).publication
        }

        @Synchronized
        internal fun commitAndPin(validator: ArtifactValidator): ValidatedCacheCommit = sessionOperation {
            commitInternal(validator, pinForUse = true).let {
                ValidatedCacheCommit(it.publication, checkNotNull(it.pin))
            }
        }

        private data class CacheCommitInternal(
            val publication: CachePublication,
            val pin: PinnedObject?,
        )

        /**
         * The channel is forced and closed before publish, so the published bytes are on disk.
         * committed is set only after publish and the optional pin succeed. On failure,
         * closeInternal finds the channel already closed and skips the checkpoint.
         */
        private fun commitInternal(validator: ArtifactValidator, pinForUse: Boolean): CacheCommitInternal {
            ensureOpen()
            check(complete()) { "Transfer is incomplete" }
            var failure: Throwable? = null
            val result = try {
                channel.force(true)
                channel.close()
                val publication = owner.publish(
                    digest = digest,
                    expectedBytes = totalBytes,
                    source = part,
                    validator = validator,
                )
                val pin = if (pinForUse) {
                    // Pins by the identity recorded at publication. A null result becomes
                    // DigestMismatchException.
                    owner.pinVerified(digest, totalBytes, publication.verifiedIdentity)
                        ?: throw DigestMismatchException("Committed object ${digest.value} vanished before it could be pinned")
                } else {
                    null
                }
                committed = true
                CacheCommitInternal(publication, pin)
            } catch (caught: Throwable) {
                failure = caught
                throw caught
            } finally {
                // A cleanup failure after a failed commit is folded into the commit failure.
                try {
                    closeInternal()
                } catch (cleanupFailure: Throwable) {
                    // With no primary failure, the cleanup failure is thrown alone. Otherwise a
                    // combined failure is thrown only when combineCloseFailures returned a
                    // different object, and the original propagates in every other case.
                    val primary = failure ?: throw cleanupFailure
                    val combined = combineCloseFailures(primary, cleanupFailure)
                    if (combined !== primary) {
                        throw combined
                    }
                }
            }
            return result
        }

        @Synchronized
        override fun close() {
            // Closing during an active operation on the same thread is refused.
            check(!operationActive) { "Transfer session cannot close reentrantly during an active operation" }
            closeInternal()
        }

        private fun closeInternal() {
            if (closed) return
            var failure: Throwable? = null
            // Checkpoints only while the channel is open, the session is uncommitted and chunks
            // are unrecorded.
            if (channel.isOpen && !committed && dirtyChunks > 0) {
                try {
                    checkpoint()
                } catch (caught: Throwable) {
                    failure = caught
                }
            }
            try {
                if (channel.isOpen) channel.close()
            } catch (caught: Throwable) {
                failure = combineCloseFailures(failure, caught)
            }
            // Set before finishSession, so a repeated close returns at once even if finishSession
            // threw.
            closed = true
            try {
                owner.finishSession(this, ownership, reservation)
            } catch (caught: Throwable) {
                failure = combineCloseFailures(failure, caught)
            }
            failure?.let { throw it }
        }

        private fun checkpoint() {
            if (dirtyChunks == 0) return
            // Forces the data before persisting the bitmap, so recorded chunks are on disk.
            channel.force(false)
            // Persist a snapshot of the received chunks.
            owner.persistReceived(
                digest,
                PartialMetadata(
                    totalBytes = totalBytes,
                    chunkBytes = chunkBytes,
                    received = received.clone() as BitSet,
                ),
            )
            checkpointed = received.clone() as BitSet
            dirtyChunks = 0
        }

        private fun ensureOpen() {
            if (closed || committed) throw IllegalStateException("Transfer session is closed")
        }

        /**
         * Each session operation is also admitted on the owner, so the cache's close waits for it
         * to finish.
         */
        private fun <T> sessionOperation(operation: () -> T): T {
            check(!operationActive) { "Transfer session operation is already active" }
            operationActive = true
            return try {
                owner.admittedOperation(operation)
            } finally {
                operationActive = false
            }
        }

        /**
         * Closes the channel, discards the partial and clears the bitmaps, then releases the
         * session. Every cleanup failure is folded into the conflict that gets thrown.
         */
        private fun poisonAndThrow(initialFailure: Throwable): Nothing {
            var failure = initialFailure
            try {
                if (channel.isOpen) channel.close()
            } catch (cleanupFailure: Throwable) {
                failure = combineCloseFailures(failure, cleanupFailure)
            }
            try {
                // A conflicting duplicate invalidates the whole transfer: drop the partial, then
                // still release the session.
                owner.discardPartial(digest)
            } catch (cleanupFailure: Throwable) {
                failure = combineCloseFailures(failure, cleanupFailure)
            } finally {
                dirtyChunks = 0
                received.clear()
                checkpointed.clear()
                closed = true
                try {
                    owner.finishSession(this, ownership, reservation)
                } catch (cleanupFailure: Throwable) {
                    failure = combineCloseFailures(failure, cleanupFailure)
                }
            }
            throw failure
        }
    }
}
