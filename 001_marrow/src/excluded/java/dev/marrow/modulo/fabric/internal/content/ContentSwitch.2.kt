package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot
import dev.marrow.modulo.fabric.internal.activation.verifiedSnapshot
import dev.marrow.modulo.fabric.internal.engine.CachedPack
import dev.marrow.modulo.protocol.client.SyncPackageIdentity

import java.nio.file.Path

import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackCompatibility
import net.minecraft.world.flag.FeatureFlagSet

/** How many characters of the build id are shown as a pack's description. */
private const val BUILD_ON_SCREEN = 12

/** One synthetic pack's id: the `modulo/` prefix, then the package name. */
fun syntheticPackId(owner: PackageId): String = "modulo/${owner.value}"

/**
 * The metadata every Modulo pack is given. The description is the start of the owner's build id.
 */
fun syntheticPackMetadata(owner: SyncPackageIdentity): Pack.Metadata =
  Pack.Metadata(
    Component.literal(owner.buildId.value.take(BUILD_ON_SCREEN)),
    PackCompatibility.COMPATIBLE,
    FeatureFlagSet.of(),
    emptyList(),
  )

/**
 * Reject packs that collide on a pack path.
 *
 * The judgement is [PackArchiveValidator]'s, applied to each pack's package id and archive. A
 * refusal is rethrown as a [ContentStageException].
 */
fun refusePackPathCollisions(archives: List<Pair<CachedPack, Path>>) {
  // Fewer than two packs cannot collide, so the validator is not called.
  if (archives.size < 2) return
  try {
    PackArchiveValidator.refuseCollidingPaths(archives.map { (pack, archive) -> pack.owner.packageId.value to archive })
  } catch (failure: PackArchiveException) {
    // A refusal without a message still gets a readable one.
    throw ContentStageException(failure.message ?: "Synthetic packs collide on a pack path")
  }
}

/**
 * Snapshots every cached pack, retains each snapshot, and refuses packs whose snapshots collide on a
 * pack path.
 *
 * @param temporaryRoot Passed to [verifiedSnapshot] as the root for the snapshot copies.
 */
fun prepareFabricPacks(
  packs: List<CachedPack>,
  temporaryRoot: Path? = null,
): PreparedFabricPacks {
  val snapshotted = ArrayList<VerifiedSnapshot>(packs.size)
  try {
    val prepared =
      packs.map { pack ->
        val snapshot =
          @Suppress("DEPRECATION")
          verifiedSnapshot(
            pack.path,
            pack.digest,
            pack.expectedBytes,
            "Synthetic pack ${syntheticPackId(pack.owner.packageId)}",
            temporaryRoot,
          )
        // Each snapshot is recorded as soon as it is taken, so the catch below releases it if a
        // later pack fails.
        snapshotted.add(snapshot)
        SnapshotRetirement.retain(snapshot.path)
        val synthetic =
          PreparedFabricPack(
            pack.owner,
            pack.wire,
            snapshot.path,
          )
        synthetic
      }
    // Collisions are judged on the snapshot copies, which are the bytes actually used, paired with
    // their packs in input order.
    refusePackPathCollisions(packs.zip(prepared.map { it.snapshotPath }))
    return PreparedFabricPacks(prepared, snapshotted)
  } catch (failure: Throwable) {
    // Release every snapshot taken so far, newest first, and keep cleanup faults secondary to the
    // failure that caused them.
    snapshotted.asReversed().forEach { snapshot ->
      try {
        SnapshotRetirement.release(snapshot.path)
      } catch (cleanup: Throwable) {
        failure.addSuppressed(cleanup)
      }
    }
    // The original failure is rethrown. On success the snapshots stay retained until
    // PreparedFabricPacks is closed.
    throw failure
  }
}
