package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.fabric.internal.activation.ContentMounter
import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot
import dev.marrow.modulo.fabric.internal.activation.verifiedSnapshot
import dev.marrow.modulo.fabric.internal.engine.CachedPack
import java.nio.file.Path

/**
 * Derived only from the digest, so two packs with the same digest get the same id.
 */
fun syntheticPackId(digest: Sha256): String = "modulo/${digest.value}"

/**
 * Refuses synthetic packs whose archives would place content on the same pack path.
 */
fun refusePackPathCollisions(archives: List<Pair<CachedPack, Path>>) {
    // Fewer than two archives cannot collide, so the validator is skipped.
    if (archives.size < 2) return
    try {
        PackArchiveValidator.refuseCollidingPaths(
            archives.map { (pack, archive) -> pack.owner.packageId.value to archive },
        )
    } catch (failure: PackArchiveException) {
        throw ContentMounter.ContentStageException(failure.message ?: "Synthetic packs collide on a pack path")
    }
}

fun prepareFabricPacks(packs: List<CachedPack>, temporaryRoot: Path? = null): PreparedFabricPacks {
    val snapshots = ArrayList<VerifiedSnapshot>(packs.size)
    try {
        val prepared = packs.map { pack ->
            val id = syntheticPackId(pack.digest)
            val snapshot = verifiedSnapshot(pack.path, pack.digest, pack.expectedBytes, "Synthetic pack $id", temporaryRoot)
            // Recorded before retaining, so a failure from here on is unwound by the catch below.
            snapshots += snapshot
            SnapshotRetirement.retain(snapshot.path)
            PreparedFabricPack(id, snapshot.path)
        }
        // Collisions are checked only once every snapshot is retained, so a refusal still releases
        // all of them.
        refusePackPathCollisions(packs.zip(prepared.map(PreparedFabricPack::snapshotPath)))
        return PreparedFabricPacks(prepared, snapshots)
    } catch (failure: Throwable) {
        // Release retained snapshots in reverse order; release failures ride along as suppressed.
        snapshots.asReversed().forEach { snapshot ->
            runCatching { SnapshotRetirement.release(snapshot.path) }.onFailure(failure::addSuppressed)
        }
        // Rethrows the original failure, carrying any release failures as suppressed.
        throw failure
    }
}
