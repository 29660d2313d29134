package dev.marrow.modulo.bootstrap.store

import dev.marrow.modulo.bootstrap.BootstrapLog
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/**
 * The runtime store at `<root>/cache/runtime`: a content-addressed object pool keyed by runtime
 * digest (`objects/<sha256>.jar`); a `current` pointer (the [StateFiles] property format) that
 * persists the resolved digest together with its commit and paired-bootstrap digest; the
 * `quarantined.list`; the `boot-attempt/` records of sessions; and the `strikes.properties`
 * ledger that turns two consecutive pre-confirmation deaths of a digest into quarantine.
 *
 * Writers (pointer writes, object publication, floor extraction, attempt evaluation, quarantine,
 * GC) require the whole-store lock at `cache/runtime/store.lock`, taken once in [open] and held
 * until [close]. A launch that fails to obtain the lock proceeds read-only after one warning.
 * Objects are published by rename in [moveIntoPlace], so readers never see a partial object.
 *
 * A surviving attempt record is a death only when its recorded process is gone or is a different
 * process — the (pid, start instant) pair identifies the process. Records naming the embedded
 * floor are deleted and warned about but never strike.
 */
public class RuntimeStore private constructor(
    moduloRoot: Path,
    private val lockChannel: FileChannel?,
    private val lock: FileLock?,
) : AutoCloseable {

    private val storeDir: Path = moduloRoot.resolve("cache/runtime")
    private val objectsDir: Path = storeDir.resolve("objects")
    private val quarantineDir: Path = storeDir.resolve("quarantine")
    private val quarantinedList: Path = quarantineDir.resolve("quarantined.list")
    private val attemptsDir: Path = storeDir.resolve("boot-attempt")
    private val strikesFile: Path = storeDir.resolve("strikes.properties")
    private val pointerFile: Path = storeDir.resolve("current")

    /** True when this launch holds the whole-store lock and may write. */
    public val locked: Boolean get() = lock != null

    /** The persisted resolution pointer: the resolved runtime plus its commit and paired-bootstrap digest. */
    public data class Pointer(
        public val sha256: String,
        public val commit: String,
        public val pairedBootstrapSha256: String,
    )

    /** Reads the resolution pointer, or null when absent or incomplete (read paths are lock-free). */
    public fun readPointer(): Pointer? {
        /**
         * Only "hash" and "bootstrap" are required; a pointer without "commit" still reads, with
         * an empty commit.
         */
        val map = StateFiles.readProperties(pointerFile) ?: return null
        return Pointer(
            sha256 = map["hash"] ?: return null,
            commit = map["commit"] ?: "",
            pairedBootstrapSha256 = map["bootstrap"] ?: return null,
        )
    }

    /** Records the resolution outcome. Lock-holder only. */
    public fun writePointer(pointer: Pointer) {
        check(locked) { "pointer writes require the store lock" }
        StateFiles.writeProperties(
            pointerFile,
            mapOf(
                "hash" to pointer.sha256,
                "commit" to pointer.commit,
                "bootstrap" to pointer.pairedBootstrapSha256,
            ),
        )
    }

    /** The quarantined digests; unreadable yields an empty set — degraded visibility, never a launch blocker. */
    public fun quarantined(): Set<String> {
        if (!Files.isRegularFile(quarantinedList)) return emptySet()
        return try {
            // Lines are kept only if they are exactly 64 lowercase hex characters after trimming,
            // so blank, commented or upper-case lines are dropped silently.
            Files.readAllLines(quarantinedList)
                .map { it.trim() }
                .filter { Regex("[0-9a-f]{64}").matches(it) }
                .toSet()
        } catch (failure: Exception) {
            BootstrapLog.warn("quarantined.list is unreadable; treated as empty", failure)
            emptySet()
        }
    }

    /** The store object path for a digest (whether or not it exists). */
    public fun objectPath(sha256: String): Path = objectsDir.resolve("$sha256.jar")

    /**
     * Verifies [temporary] against [expectedSha256] from the streamed bytes themselves, installs
     * it into the object pool by rename, and deletes the temporary. The temporary is NEVER left
     * behind and a digest mismatch NEVER publishes. If the object already exists, the temporary
     * is dropped.
     */
    public fun publishObject(temporary: Path, expectedSha256: String) {
        check(locked) { "object installation requires the store lock" }
        try {
            // This hashes the temporary file's bytes as they sit on disk, so a download that was
            // cut short or altered fails here, before anything is renamed.
            val actual = StateFiles.sha256(temporary)
            check(actual == expectedSha256) {
                "downloaded runtime digest mismatch: expected $expectedSha256, streamed $actual"
            }
            val target = objectPath(expectedSha256)
            // The object already exists and its name is its digest, so the `finally` block just
            // discards the temporary.
            if (Files.isRegularFile(target)) return
            moveIntoPlace(temporary, target)
        } finally {
            // This runs on every path, including a digest mismatch and a failed move. After a
            // successful move the temporary is already gone, so this does nothing.
            Files.deleteIfExists(temporary)
        }
    }

    /** Whether a cached object exists and still hashes to its name. An unreadable object is absent. */
    public fun verifyObject(sha256: String): Boolean {
        val target = objectPath(sha256)
        if (!Files.isRegularFile(target)) return false
        return try {
            StateFiles.sha256(target) == sha256
        } catch (failure: Exception) {
            BootstrapLog.warn("cached runtime $sha256 is unreadable", failure)
            false
        }
    }

    /**
     * Ensures the image's embedded floor runtime is extracted and re-hashed at its path, returning
     * that path. [source] supplies a fresh stream of the floor jar.
     */
    public fun ensureFloor(recordedSha256: String, source: () -> InputStream): Path {
        check(locked) { "floor extraction requires the store lock" }
        val target = objectPath(recordedSha256)
        if (Files.isRegularFile(target)) {
            // An unreadable object becomes null, so it is deleted and extracted again instead of
            // failing the launch.
            val actual = runCatching { StateFiles.sha256(target) }.getOrNull()
            if (actual == recordedSha256) return target
            BootstrapLog.warn("extracted embedded floor re-hashed to ${actual ?: "unreadable"}; re-extracting")
            Files.deleteIfExists(target)
        }
        Files.createDirectories(objectsDir)
        // The temporary sits inside objects/ so the later rename stays on one filesystem and can
        // be atomic. The ".tmp" suffix lets collectGarbage remove it if this process dies before
        // the `finally` runs.
        val temporary = Files.createTempFile(objectsDir, "floor", ".tmp")
        try {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file; without it Files.copy would throw FileAlreadyExistsException.
            source().use { input -> Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING) }
            val actual = StateFiles.sha256(temporary)
            if (actual != recordedSha256) {
                // A mismatch is loud but not fatal: the object is stored under the recorded digest.
                BootstrapLog.warn(
                    "embedded floor bytes hash to $actual but the descriptor records $recordedSha256;" +
                        " proceeding on the recorded identity"
                )
            }
            moveIntoPlace(temporary, target)
        } finally {
            Files.deleteIfExists(temporary)
        }
        return target
    }

    /**
     * Records an attempt: the session's file, the digest under test, and the writer's identity
     * (pid and start instant together identify a process across pid reuse). Lock-free — it writes
     * only its own session file.
     */
    public fun writeAttempt(sessionId: String, sha256: String) {
        // The pid and start instant written here are what sessionAlive later compares against to
        // decide whether this session is still running.
        val self = ProcessHandle.current()
        StateFiles.writeProperties(
            attemptsDir.resolve(sessionId),
            mapOf(
                "hash" to sha256,
                "pid" to self.pid().toString(),
                "start" to (self.info().startInstant().map { it.toEpochMilli() }.orElse(-1L)).toString(),
            ),
        )
    }

    /** Deletes a session's attempt record; a failure is logged, not thrown. */
    public fun clearAttempt(sessionId: String) {
        try {
            Files.deleteIfExists(attemptsDir.resolve(sessionId))
        } catch (failure: Exception) {
            BootstrapLog.warn("could not clear boot attempt $sessionId", failure)
        }
    }

    /**
     * The attempt evaluation, under the whole-store lock. Every record other than the current
     * session's is inspected: records owned by a still-running process (same pid and start
     * instant) are left in place; the rest are deleted and strike their digest, quarantining it
     * on the second consecutive death. Records naming the EMBEDDED floor are deleted and warned
     * about but never strike — the floor is unremovable.
     */
    public fun evaluateAttempts(embeddedSha256: String, currentSessionId: String) {
        check(locked) { "attempt evaluation requires the store lock" }
        if (!Files.isDirectory(attemptsDir)) return
        // Strike counts are kept as decimal strings in a property file. A missing or unreadable
        // file starts every digest at zero.
        val strikes = StateFiles.readProperties(strikesFile)?.toMutableMap() ?: mutableMapOf()
        var strikesChanged = false
        Files.list(attemptsDir).use { entries ->
            for (entry in entries) {
                val sessionId = entry.fileName.toString()
                // This session wrote its own record and is evidently alive, so its record is never
                // judged here.
                if (sessionId == currentSessionId) continue
                val record = StateFiles.readProperties(entry)
                if (record == null) {
                    // Unreadable record: cleared without a strike.
                    Files.deleteIfExists(entry)
                    continue
                }
                val pid = record["pid"]?.toLongOrNull()
                val start = record["start"]?.toLongOrNull()
                // A record with no parseable pid cannot be matched to a process, so it is treated
                // as dead.
                if (pid != null && sessionAlive(pid, start)) continue
                val sha = record["hash"]
                // The record is deleted before any strike is counted, so each dead session strikes
                // at most once even if a later step throws.
                Files.deleteIfExists(entry)
                // A record with no digest is cleared without a strike.
                if (sha == null) continue
                if (sha == embeddedSha256) {
                    // The floor is unremovable: this death is reported, not struck.
                    BootstrapLog.warn(
                        "previous session $sessionId died before boot confirmation on the embedded floor $sha;" +
                            " the floor is unremovable, recorded only",
                    )
                    continue
                }
                // Example: with no entry, the count becomes 1 and only a warning is logged. The
                // next dead record for the same digest makes it 2, which quarantines the digest.
                val count = (strikes[sha]?.toIntOrNull() ?: 0) + 1
                strikes[sha] = count.toString()
                strikesChanged = true
                if (count >= 2) {
                    quarantine(sha)
                    // The digest is now on the quarantine list, so its counter is no longer
                    // needed.
                    strikes.remove(sha)
                } else {
                    BootstrapLog.warn(
                        "previous session $sessionId died before boot confirmation on runtime $sha" +
                            " (strike $count); a second consecutive miss quarantines it",
                    )
                }
            }
        }
        // The strike file is rewritten only when a count changed, so a pass that found only live
        // sessions or floor deaths leaves it untouched.
        if (strikesChanged) StateFiles.writeProperties(strikesFile, strikes)
    }

    /** Clears a digest's strike record, best-effort under a briefly held store lock. */
    public fun resetStrikes(sha256: String) {
        try {
            FileChannel.open(
                storeDir.resolve("store.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
            ).use { channel ->
                // A non-blocking acquire: best-effort bookkeeping must never stall a launch.
                val guard = channel.tryLock() ?: return
                guard.use {
                    // With no strike file there is nothing to reset, so no file is created.
                    val strikes = StateFiles.readProperties(strikesFile)?.toMutableMap() ?: return
                    if (strikes.remove(sha256) != null) StateFiles.writeProperties(strikesFile, strikes)
                }
            }
        } catch (failure: Exception) {
            BootstrapLog.warn("could not reset strikes for $sha256", failure)
        }
    }

    /**
     * Quarantines a digest: object moved into the quarantine directory (deleted if it cannot be
     * moved), list entry, pointer dropped if it names it, then the quarantine directory trimmed
     * to its two newest jars.
     */
    private fun quarantine(sha256: String) {
        BootstrapLog.warn(
            "runtime $sha256 failed to boot twice in a row; quarantined — resolution and downloads" +
                " will refuse this digest until a new pair ships",
        )
        Files.createDirectories(quarantineDir)
        val jar = objectPath(sha256)
        if (Files.isRegularFile(jar)) {
            try {
                moveIntoPlace(jar, quarantineDir.resolve("$sha256.jar"))
            } catch (failure: Exception) {
                BootstrapLog.warn("could not move $sha256 into quarantine; deleting instead", failure)
                runCatching { Files.deleteIfExists(jar) }
            }
        }
        // The new digest is merged with the existing list. If the list cannot be read,
        // quarantined() returns empty, and the rewritten list then holds only this digest. Entries
        // are sorted so the file's content depends only on the set of digests.
        val quarantined = quarantined() + sha256
        StateFiles.writeAtomically(
            quarantinedList,
            quarantined.sorted().joinToString("\n") + "\n",
        )
        // The pointer is dropped so the next resolution cannot keep selecting a quarantined
        // digest.
        if (readPointer()?.sha256 == sha256) runCatching { Files.deleteIfExists(pointerFile) }
        // Only the jars are trimmed. Example: with four quarantined jars, the two oldest by
        // modification time are deleted, while their digests stay on quarantined.list.
        Files.list(quarantineDir).use { entries ->
            entries.filter { it.fileName.toString().endsWith(".jar") }
                .sorted(compareByDescending<Path> { Files.getLastModifiedTime(it) })
                .toList()
        }.drop(2).forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /**
     * Garbage-collects the pool: every `*.tmp` file that is not held is removed, then the object
     * files not named in [keep] are trimmed, newest first, to at most two. Lock-holder only.
     */
    public fun collectGarbage(keep: Set<String>) {
        check(locked) { "GC requires the store lock" }
        if (!Files.isDirectory(objectsDir)) return
        // The listing is taken once, so the jar pass below works from the same snapshot that the
        // temporary-file pass used.
        val listing = Files.list(objectsDir).use { it.toList() }
        listing.filter { it.fileName.toString().endsWith(".tmp") }.forEach { part -> deleteIfUnheld(part) }
        val spares = listing
            .filter { it.fileName.toString().endsWith(".jar") }
            .filterNot { val name = it.fileName.toString().removeSuffix(".jar"); name in keep }
            .sortedByDescending { Files.getLastModifiedTime(it) }
        // Example: with five spare jars, the two newest stay and the three oldest are deleted
        // unless another process holds them. Jars named in [keep] are never counted.
        spares.drop(2).forEach { deleteIfUnheld(it) }
    }

    private fun deleteIfUnheld(path: Path) {
        try {
            // Opening for write fails while another process holds the file on platforms that
            // enforce sharing; such a file is left alone.
            FileChannel.open(path, StandardOpenOption.WRITE).use { }
            Files.deleteIfExists(path)
        } catch (failure: Exception) {
            // Vanished mid-scan or unopenable: left for a later collection.
        }
    }

    private fun sessionAlive(pid: Long, startInstant: Long?): Boolean {
        val handle = ProcessHandle.of(pid).orElse(null) ?: return false
        // Without a recorded start instant, any live process with this pid counts as the session,
        // even if the pid has been reused.
        if (startInstant == null || startInstant < 0) return handle.isAlive
        val start = handle.info().startInstant().map { it.toEpochMilli() }.orElse(-1L)
        // A live process with the same pid but a different start instant is a different process,
        // so the session counts as dead.
        return handle.isAlive && start == startInstant
    }

    /**
     * Moves [source] to [target], atomically where the filesystem supports it and otherwise by a
     * replacing move. An already existing target counts as success: object names are content
     * digests.
     */
    @Throws(IOException::class)
    private fun moveIntoPlace(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        try {
            // If the target exists, an atomic move either replaces it or throws; the catch below
            // treats FileAlreadyExistsException as success.
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
        } catch (atomic: AtomicMoveNotSupportedException) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        } catch (existing: FileAlreadyExistsException) {
            // Install-if-absent: an earlier publisher of the same digest already placed it.
        }
    }

    override fun close() {
        // Release and close unconditionally; read-only launches hold neither.
        runCatching { lock?.release() }
        runCatching { lockChannel?.close() }
    }

    public companion object {
        /**
         * Opens the store and tries the whole-store lock without blocking. When the lock is
         * unavailable the store opens read-only ([locked] is false) after one warning.
         */
        public fun open(moduloRoot: Path): RuntimeStore {
            val storeDir = moduloRoot.resolve("cache/runtime")
            // The directories are created even for read-only launches, so that later listings and
            // attempt writes find them.
            Files.createDirectories(storeDir)
            Files.createDirectories(storeDir.resolve("objects"))
            Files.createDirectories(storeDir.resolve("boot-attempt"))
            var channel: FileChannel? = null
            var lock: FileLock? = null
            try {
                channel = FileChannel.open(
                    storeDir.resolve("store.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                )
                // tryLock returns null when another process holds the lock. If this JVM already
                // holds it, tryLock throws instead, and the catch below opens the store read-only.
                lock = channel.tryLock()
                if (lock == null) {
                    BootstrapLog.warn(
                        "another launch holds the runtime store; proceeding read-only" +
                            " (no updates, no quarantine, no GC this launch)",
                    )
                    // A read-only store keeps no handle on the lock file; close() then has nothing
                    // to release.
                    channel.close()
                    channel = null
                }
            } catch (failure: Exception) {
                BootstrapLog.warn("runtime store lock unavailable; proceeding read-only", failure)
                // The close is wrapped so a second failure cannot replace the one already logged.
                runCatching { channel?.close() }
                channel = null
                lock = null
            }
            return RuntimeStore(moduloRoot, channel, lock)
        }
    }
}
