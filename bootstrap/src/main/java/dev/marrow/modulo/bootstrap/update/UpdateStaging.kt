package dev.marrow.modulo.bootstrap.update

import dev.marrow.modulo.bootstrap.BootstrapLog
import dev.marrow.modulo.bootstrap.store.StateFiles
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The staging slot for the bootstrap swap: `staged.properties` plus the hash-named jar,
 * and the post-swap marker that the next bootstrap's [reconcile] clears.
 *
 * [Staged.misses] counts the launches that went by without the staged build landing;
 * [reconcile] keeps that count up to date and logs it.
 */
class UpdateStaging(moduloRoot: Path) {
    /** The `updates` directory under the modulo root, holding the staged jar and its two metadata files. */
    val updatesDir: Path = moduloRoot.resolve("updates")

    private val stagedProperties = updatesDir.resolve("staged.properties")
    private val completionMarker = updatesDir.resolve("swap-complete.properties")

    /** The lease lockfile inside [updatesDir]. */
    val leaseFile: Path = updatesDir.resolve("exit.lock")

    /** The hash-named jar a staged build is parked at. */
    fun stagedJarPath(sha256: String): Path = updatesDir.resolve("staged-bootstrap-$sha256.jar")

    data class Staged(val jar: Path, val sha256: String, val misses: Int)

    /** The current stage, or null when nothing resolves to a staged jar. */
    fun read(): Staged? {
        val props = StateFiles.readProperties(stagedProperties) ?: return null
        val sha = props["hash"] ?: return null
        // A properties file whose named jar is missing counts as no stage at all.
        val jar = stagedJarPath(sha).takeIf { Files.isRegularFile(it) } ?: return null
        // A missing or non-numeric count reads as 0.
        return Staged(jar, sha, props["misses"]?.toIntOrNull() ?: 0)
    }

    /** The path of `staged.properties`. */
    fun stagedPropertiesPath(): Path = stagedProperties

    /** The path of the post-swap completion marker. */
    fun completionMarkerPath(): Path = completionMarker

    /**
    * Parks a candidate in the staging slot, overwriting any previous stage, and resets the
    * miss count. [temporary] is consumed: it is always deleted afterwards.
    */
    fun stage(temporary: Path, sha256: String) {
        try {
            val jar = stagedJarPath(sha256)
            // Skip the move when the hash-named slot already holds these exact bytes;
            // a mismatch or an unreadable slot falls through to replace it.
            if (!Files.isRegularFile(jar) ||
                runCatching { StateFiles.sha256(jar) }.getOrNull() != sha256) {
                Files.createDirectories(updatesDir)
                try {
                    Files.move(temporary, jar,
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: AtomicMoveNotSupportedException) {
                    // Fallback for file systems without atomic moves; the replace is then not
                    // atomic, so a crash mid-move can leave a partial jar that the hash check
                    // above would replace on the next stage.
                    Files.move(temporary, jar, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            // Restaging the same hash also resets the count to 0.
            StateFiles.writeProperties(stagedProperties, mapOf("hash" to sha256, "misses" to "0"))
            BootstrapLog.info("staged bootstrap $sha256 for the exit-helper swap")
        } finally {
            // Runs on every path; after a successful move the file is already gone, and when the
            // slot already matched, this is what consumes it.
            Files.deleteIfExists(temporary)
        }
    }

    /**
    * Cancels a still-pending stage: when the current stage has [sha256], deletes
    * `staged.properties` and the staged jar. Any other stage is left alone.
    */
    fun discard(sha256: String) {
        val staged = read()
        if (staged == null || staged.sha256 != sha256) return
        // Removing the properties first ends the stage even if the jar deletion below throws.
        Files.deleteIfExists(stagedProperties)
        Files.deleteIfExists(staged.jar)
        BootstrapLog.info("discarded staged bootstrap $sha256")
    }

    /**
    * Clears the completion marker if present, then checks the stage. Returns 0 when nothing
    * is staged or the staged build is the one running (the slot is then cleared), otherwise
    * the incremented consecutive-miss count, which is written back to `staged.properties`.
    */
    fun reconcile(ownSha256: String?): Int {
        val marker = StateFiles.readProperties(completionMarker)
        if (marker != null) {
            // With no own hash to compare, the marker is taken as confirmed.
            if (ownSha256 != null && marker["hash"] != ownSha256) {
                BootstrapLog.warn("swap-complete marker names ${marker["hash"]} but this bootstrap is $ownSha256; stale marker cleared")
            } else {
                BootstrapLog.info("bootstrap swap confirmed complete; clearing the marker")
            }
            runCatching { Files.deleteIfExists(completionMarker) }
        }
        val staged = read() ?: return 0
        // A null own hash never matches, so every launch counts as a miss.
        if (ownSha256 != null && staged.sha256 == ownSha256) {
            // The running bootstrap is the staged build, so the slot is no longer needed.
            BootstrapLog.info("staged bootstrap ${staged.sha256} is already running; swap landed")
            // The jar goes first: if deleting the properties then fails, read() still returns null
            // because the jar no longer resolves.
            runCatching { Files.deleteIfExists(staged.jar) }
            runCatching { Files.deleteIfExists(stagedProperties) }
            return 0
        }
        // A stored count of 2 writes and returns 3.
        val misses = staged.misses + 1
        StateFiles.writeProperties(stagedProperties,
            mapOf("hash" to staged.sha256, "misses" to misses.toString()))
        BootstrapLog.warn("staged bootstrap ${staged.sha256} has not landed after $misses launch(es); the swap applies when the game exits normally")
        return misses
    }
}
