/*
 * Creates one private temporary directory per process for verified jar snapshots, counts readers
 * per snapshot path, and deletes a snapshot only after its last reader is released. The directory
 * is created on first use under a lock file that stays locked for the life of the process. Right
 * after that, other processes' directories whose lock files can be locked are deleted. Snapshot
 * files come from createVerifiedSnapshotFile; retain and release adjust the count, and drain
 * retries deletions that have not yet succeeded.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.fabric.internal.io.resolveOperatorRoot
import java.lang.ref.Cleaner
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.slf4j.LoggerFactory

/**
 * Coordinates deletion of verified pack snapshots with lingering readers.
 *
 * Every [release] drains the pending deletions. A snapshot that is still
 * retained or cannot be deleted yet stays pending and is retried on a later
 * drain.
 */
internal object SnapshotRetirement {
    /**
     * Snapshot files are named with this prefix and a ".jar" suffix inside the process directory.
     */
    const val VERIFIED_SNAPSHOT_PREFIX = "modulo-verified-snapshot-"
    /**
     * Each process directory is named with this prefix plus a random UUID. Its lock file sits
     * beside it with the same name plus the lock suffix.
     */
    const val PROCESS_NAMESPACE_PREFIX = "modulo-verified-snapshots-process-"
    const val PROCESS_NAMESPACE_LOCK_SUFFIX = ".lock"

    private val logger = LoggerFactory.getLogger("modulo")
    /**
     * Runs the release actions registered by retainUntilUnreachable on the cleaner's own thread,
     * so drain can run there as well.
     */
    private val cleaner: Cleaner = Cleaner.create()
    private val holders = ConcurrentHashMap<Path, AtomicInteger>()
    private val pending: MutableSet<Path> = ConcurrentHashMap.newKeySet()
    /**
     * Holds probe channels whose lock attempt overlapped a lock this JVM already holds. On some
     * platforms, closing such a channel can release this JVM's lock on the same file, so they are
     * never closed.
     */
    private val overlappingProbeChannels: MutableSet<FileChannel> = ConcurrentHashMap.newKeySet()
    /**
     * This field is only read and written inside synchronized(this) in verifiedSnapshotDirectory.
     */
    private var processNamespace: ProcessNamespace? = null

    /**
     * Ensures this process has its sibling namespace before verification can
     * issue paths under it.
     */
    fun initializeVerifiedSnapshotNamespace() {
        // The first call creates the namespace and sweeps abandoned ones. Later calls only return
        // the cached directory.
        verifiedSnapshotDirectory()
    }

    fun createVerifiedSnapshotFile(): Path {
        return Files.createTempFile(
            verifiedSnapshotDirectory(),
            VERIFIED_SNAPSHOT_PREFIX,
            ".jar"
        )
    }

    /**
     * Registers a long-lived reader for the snapshot.
     */
    fun retain(path: Path) {
        // compute makes creating the counter and incrementing it a single atomic step. Two retains
        // on a new path leave a count of 2.
        holders.compute(path) { _, count -> (count ?: AtomicInteger()).apply { incrementAndGet() } }
    }

    /**
     * Retains a snapshot until the supplied object becomes unreachable.
     */
    fun retainUntilUnreachable(path: Path, holder: Any) {
        retain(path)
        // The cleanup action captures only path. If it captured holder, holder would stay
        // reachable and the action would never run.
        cleaner.register(holder) { release(path) }
    }

    /**
     * Removes the reader and retries deletion as soon as no reader remains.
     */
    fun release(path: Path) {
        // Going from 2 to 1 keeps the mapping. Going from 1 to 0 removes it and marks this call as
        // the last reader. Releasing a path that has no mapping does nothing.
        var lastReader = false
        // The count drops and the mapping is removed atomically with respect to retain.
        holders.computeIfPresent(path) { _, count ->
            if (count.decrementAndGet() > 0) count else null.also { lastReader = true }
        }
        if (!lastReader) {
            return
        }
        pending.add(path)
        drain()
    }

    /** Removes pending files without ever deleting a currently retained path. */
    fun drain() {
        // A path retained again is dropped from pending without being deleted. Its next final
        // release queues it again.
        pending.removeIf { path ->
            if (holders.containsKey(path)) {
                return@removeIf true
            }
            // A failed delete is logged and counts as not deleted, so the path stays pending.
            val deleted = runCatching { Files.deleteIfExists(path) }
                .onFailure { error ->
                    logger.debug(
                        "Pack snapshot {} is still held by a reader; retrying its deletion later: {}",
                        path.fileName,
                        error.message
                    )
                }
                .getOrDefault(false)
            // Removing the path from pending also covers the case where the file was already gone,
            // when deleteIfExists returns false.
            deleted || Files.notExists(path)
        }
    }

    private fun verifiedSnapshotDirectory(): Path {
        synchronized(this) {
            processNamespace?.let { return it.directory }
            val namespace = createProcessNamespace(systemTemporaryRoot())
            processNamespace = namespace
            // The sweep runs after the own namespace is set, so it can be skipped by identity.
            sweepRoot(namespace.temporaryRoot, namespace)
            return namespace.directory
        }
    }

    /**
     * Missing roots and any I/O error are ignored apart from a debug log. A lock file also matches
     * the glob, but it is skipped because it is not a directory.
     */
    private fun sweepRoot(root: Path, owned: ProcessNamespace?) {
        if (!Files.isDirectory(root)) {
            return
        }
        runCatching {
            Files.newDirectoryStream(root, "$PROCESS_NAMESPACE_PREFIX*").use { namespaces ->
                for (namespace in namespaces) {
                    // NOFOLLOW_LINKS means a symbolic link to a directory is never treated as a
                    // namespace.
                    if (!Files.isDirectory(namespace, LinkOption.NOFOLLOW_LINKS)) {
                        continue
                    }
                    if (owned != null && isSameNamespace(namespace, owned.directory)) {
                        continue
                    }
                    sweepAbandonedNamespace(namespace)
                }
            }
        }.onFailure { error ->
            logger.debug("Could not sweep abandoned pack snapshot namespaces: {}", error.message)
        }
    }

    private fun createProcessNamespace(temporaryRoot: Path): ProcessNamespace {
        val root = temporaryRoot.toAbsolutePath().normalize()
        check(Files.isDirectory(root)) { "Temporary root is not a directory: $root" }
        // Only a lock file name collision leads to a retry with a fresh UUID. Any other failure is
        // rethrown.
        while (true) {
            val stem = "$PROCESS_NAMESPACE_PREFIX${UUID.randomUUID()}"
            val lockPath = root.resolve("$stem$PROCESS_NAMESPACE_LOCK_SUFFIX")
            val channel = try {
                openNewOwnerLock(lockPath)
            } catch (_: FileAlreadyExistsException) {
                continue
            }
            var lock: FileLock? = null
            try {
                lock = channel.lock()
                // The directory is created only once the lock is held. A sweeper that finds the
                // directory therefore always finds its lock taken.
                val directory = root.resolve(stem)
                Files.createDirectory(
                    directory,
                    *ownerOnlyAttributes(root, "rwx------")
                )
                return ProcessNamespace(root, directory, channel, lock)
            } catch (failure: Throwable) {
                lock?.let { activeLock ->
                    runCatching { activeLock.release() }.onFailure(failure::addSuppressed)
                }
                runCatching { channel.close() }.onFailure(failure::addSuppressed)
                runCatching { Files.deleteIfExists(lockPath) }.onFailure(failure::addSuppressed)
                throw failure
            }
        }
    }

    private fun openNewOwnerLock(lockPath: Path): FileChannel {
        // CREATE_NEW makes the open fail if the file already exists instead of reusing another
        // process's lock file.
        val options = setOf(
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS
        )
        return FileChannel.open(
            lockPath,
            options,
            *ownerOnlyAttributes(lockPath.parent, "rw-------")
        )
    }

    private fun sweepAbandonedNamespace(namespace: Path) {
        val lockPath = namespace.resolveSibling(
            "${namespace.fileName}$PROCESS_NAMESPACE_LOCK_SUFFIX"
        )
        // Without CREATE, a missing lock file makes the open fail, and that namespace is left
        // untouched.
        val channel = runCatching {
            FileChannel.open(
                lockPath,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
            )
        }.onFailure { error ->
            logger.debug(
                "Could not inspect pack snapshot namespace {}: {}",
                namespace.fileName,
                error.message
            )
        }.getOrNull() ?: return

        var closeChannel = true
        var deleted = false
        try {
            val lock = try {
                // A null result means another process holds the lock, so its namespace is still
                // live and is skipped.
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                overlappingProbeChannels += channel
                closeChannel = false
                return
            }
            if (lock == null) {
                return
            }
            // Contents are deleted while the lock is held, so no other sweeper can act on them at
            // the same time.
            lock.use {
                deleted = deleteNamespace(namespace)
            }
        } catch (failure: Throwable) {
            logger.debug(
                "Could not inspect pack snapshot namespace {}: {}",
                namespace.fileName,
                failure.message
            )
        } finally {
            if (closeChannel) {
                runCatching { channel.close() }.onFailure { error ->
                    logger.debug(
                        "Could not close pack snapshot ownership probe {}: {}",
                        lockPath.fileName,
                        error.message
                    )
                }
            }
        }
        // The lock file is removed only after its namespace is gone and the channel is closed.
        if (deleted) {
            runCatching { Files.deleteIfExists(lockPath) }.onFailure { error ->
                logger.debug(
                    "Could not remove abandoned pack snapshot lock {}: {}",
                    lockPath.fileName,
                    error.message
                )
            }
        }
    }

    private fun deleteNamespace(namespace: Path): Boolean {
        return runCatching {
            if (Files.notExists(namespace, LinkOption.NOFOLLOW_LINKS)) {
                return@runCatching true
            }
            // Reverse order puts children before parents, for example "ns/a.jar" before "ns", so
            // every directory is empty when it is deleted.
            Files.walk(namespace).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
            }
            true
        }.onFailure { error ->
            logger.debug(
                "Could not remove abandoned pack snapshot namespace {}: {}",
                namespace.fileName,
                error.message
            )
        }.getOrDefault(false)
    }

    private fun isSameNamespace(candidate: Path, owned: Path): Boolean {
        // If isSameFile fails, for example because a path vanished, the paths are treated as
        // different.
        return candidate == owned || runCatching {
            Files.isSameFile(candidate, owned)
        }.getOrDefault(false)
    }

    private fun ownerOnlyAttributes(
        root: Path,
        permissions: String
    ): Array<FileAttribute<*>> {
        // If the file store cannot be queried, POSIX is treated as unsupported. In that case no
        // attributes are passed and platform defaults apply.
        val supportsPosix = runCatching {
            Files.getFileStore(root).supportsFileAttributeView(PosixFileAttributeView::class.java)
        }.getOrDefault(false)
        return if (supportsPosix) {
            arrayOf(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions)))
        } else {
            emptyArray()
        }
    }

    private fun systemTemporaryRoot(): Path {
        // Fails with IllegalArgumentException if java.io.tmpdir is unset.
        return resolveOperatorRoot(Path.of(requireNotNull(System.getProperty("java.io.tmpdir"))))
    }

    /** Keeps the owner lock channel and lock open for the lifetime of the process. */
    private class ProcessNamespace(
        val temporaryRoot: Path,
        val directory: Path,
        private val channel: FileChannel,
        private val lock: FileLock
    )
}
