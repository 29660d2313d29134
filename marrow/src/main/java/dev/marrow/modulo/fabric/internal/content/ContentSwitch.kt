package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.engine.ContentDiagnostics
import dev.marrow.modulo.engine.ContentRefusal
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedPack
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import java.time.Duration
import java.util.Optional
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PackLocationInfo
import net.minecraft.server.packs.PackSelectionConfig
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.server.packs.repository.RepositorySource
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot
import dev.marrow.modulo.fabric.internal.activation.verifiedSnapshot
import java.nio.file.Path
import net.minecraft.server.packs.repository.PackCompatibility
import net.minecraft.world.flag.FeatureFlagSet

/**
 * Live content switching. [verify] refuses colliding pack paths and reads the delta once,
 * digest-checked and strictly decoded, without applying anything; [switch] stages and COMMITS the
 * delta before mounting, so a delta that cannot apply cleanly never changes the pack selection.
 * Identical owner sets are not remounted. Committed content lives until [releaseMirror]/[retire].
 */
internal class ContentSwitch(
    private val minecraft: Minecraft,
    private val dataPacks: ConnectionServerDataPacks? = null,
    private val diagnostics: ContentDiagnostics = ContentDiagnostics.NONE,
) {
    private var applier: ClientRegistrySurgeon.Mirror? = null
    private var mounted: MountedPacks? = null
    private var placedTabs: ClientCreativeTabs.Placed? = null

    /**
     * Mounts retired by [switch] and [retire]. The repository may still read them until the following
     * reload, so they are never closed eagerly; [reload] closes them once its reload has finished.
     */
    private val unmounted = ArrayList<MountedPacks>()

    fun mountedPacks(): Set<SyncPackageIdentity> =
        mounted?.owners ?: emptySet()

    /**
     * One verified content unit: the decoded delta plus the packs it references, so [switch] only
     * applies and mounts.
     */
    class VerifiedContent internal constructor(
        internal val delta: RegistryDelta?,
        internal val packs: List<CachedPack>,
    ) {
        // Empty means no delta and no packs. Switching it still unmounts anything held and
        // reloads.
        val isEmpty: Boolean get() = delta == null && packs.isEmpty()
    }

    /**
     * Checks the packs for path collisions and reads and strictly decodes the delta without applying
     * anything: a failure here means nothing was applied and nothing needs restoring.
     */
    fun verify(content: CachedContent): VerifiedContent {
        // Each pack is paired with its path so a collision can name the pack involved.
        val packs = content.packs.map { pack -> pack to pack.path }
        refusePackPathCollisions(packs)
        val delta = content.registryDelta?.let { pending ->
            // The digest-checked bytes are decoded directly; the file is read only once.
            val bytes = VerifiedCacheRead.readVerified(pending.path, pending.digest, "Registry delta")
            try {
                RegistryDeltaCodec.decode(bytes)
            } catch (failure: Exception) {
                throw ContentStageException("Registry delta failed strict decode: ${failure.message}")
            }
        }
        return VerifiedContent(delta, content.packs)
    }

    /**
     * Stages and commits the delta (refusing the whole switch on any violation), places the creative
     * tabs, and remounts the packs followed by a resource reload when the owner set changed. Returns
     * whether the mount set switched.
     */
    fun switch(content: VerifiedContent, factories: CollectedContentFactories): Boolean {
        // A second switch while a mirror is held would stage over live mutations, so the caller
        // must release or retire it first.
        check(applier == null) { "content is still applied; release the mirror or retire it before switching" }
        val delta = content.delta
        if (delta != null) {
            val next = ClientRegistrySurgeon.Mirror(delta, diagnostics)
            val violations = try {
                next.stage(factories)
            } catch (refusal: ContentRefusal) {
                throw ContentStageException(refusal.diagnostic)
            }
            if (violations.isNotEmpty()) {
                // Release the staged normalization before refusing.
                next.abandonStagedNormalization()
                // The joined violations are cut to 400 characters to keep the refusal message
                // bounded.
                throw ContentStageException("Content stage rejected the delta: ${violations.joinToString("; ").take(400)}")
            }
            try {
                next.commit(factories)
            } catch (refusal: ContentRefusal) {
                // A commit refusal rejects the whole switch. Partial mutations are restored first, and
                // a restore failure is attached to the refusal.
                runCatching { next.restore() }.exceptionOrNull()?.let(refusal::addSuppressed)
                throw ContentStageException(refusal.diagnostic)
            } catch (failure: Throwable) {
                // Any other failure also restores before propagating.
                runCatching { next.restore() }.exceptionOrNull()?.let(failure::addSuppressed)
                throw failure
            }
            // The mirror is held only after a successful commit, so a refused switch leaves no
            // applier to restore.
            applier = next
        }
        // Replace the held tab placement only after every registry mutation has committed.
        placedTabs?.remove()
        placedTabs = ClientCreativeTabs.place(factories.creativeTabs)
        val offered = content.packs.mapTo(HashSet()) { it.owner }
        // When the owner set is unchanged, nothing is remounted and no reload runs. The tabs above
        // have already been replaced and any delta committed.
        if (offered == mountedPacks()) return false
        unmountCurrent()
        // An empty set unmounts and reloads vanilla default resources.
        if (content.packs.isNotEmpty()) {
            mounted = mount(content.packs)
        }
        // One reload for the whole rotation, after both the unmount and the remount are queued.
        reload()
        return true
    }

    /**
     * Removes the placed creative tabs and restores the committed mirror while keeping the mounted
     * packs.
     */
    fun releaseMirror() {
        placedTabs?.remove()
        placedTabs = null
        // With no mirror held, only the tabs are removed and the session residue is left
        // untouched.
        val current = applier ?: return
        applier = null
        current.restore()
        dropSessionResidue()
    }

    /**
     * Removes the placed tabs, unmounts the owned packs and restores the mirror, in that order, then
     * reloads. Returns false when nothing was held.
     */
    fun retire(): Boolean {
        placedTabs?.remove()
        placedTabs = null
        val current = applier
        // Tabs are removed even when this returns false. Pending unmounted packs alone still force
        // a reload so that they get closed.
        if (current == null && mounted == null && unmounted.isEmpty()) return false
        // Unmount before restoring the mirror.
        applier = null
        unmountCurrent()
        // The unmounted packs are closed after the reload below (see [unmounted]).
        current?.restore()
        dropSessionResidue()
        reload()
        return true
    }

    /** Drops the client session residue on the client thread. */
    private fun dropSessionResidue() =
        minecraft.executeBlocking { ClientSessionResidue.drop(minecraft) }

    private fun unmountCurrent() {
        val current = mounted ?: return
        // Closed only after the next reload; see [reload].
        unmounted += current
        mounted = null
        current.unmount()
    }

    /**
     * The reflected field is untyped. The cast assumes it always holds RepositorySource elements.
     */
    @Suppress("UNCHECKED_CAST")
    private fun sources(repository: PackRepository): Set<RepositorySource> =
        SOURCES_FIELD.get(repository) as Set<RepositorySource>

    /** Reloads the client resources, then closes the packs unmounted before it. */
    private fun reload() {
        reloadResources()
        // Runs only after the reload has returned normally. If the reload throws, the packs stay
        // queued for the next reload.
        unmounted.forEach(MountedPacks::close)
        unmounted.clear()
    }

    /**
     * One mounted pack set: the RepositorySource that surfaces its snapshots, the ids it contributed,
     * and the publication of the same snapshot files. [unmount] revokes the publication first,
     * removes the source from the repository's source set, and removes exactly the recorded ids.
     */
    private inner class MountedPacks(
        val owners: Set<SyncPackageIdentity>,
        // Held for its close.
        private val prepared: PreparedFabricPacks,
        private val publication: ConnectionServerDataPacks.Publication?,
        private val source: RepositorySource,
        private val ids: List<String>,
    ) {
        /**
         * Unmounts without closing; [close] follows after a later reload.
         */
        fun unmount() {
            publication?.revoke()
            val repository = minecraft.resourcePackRepository
            // A new ordered set is built and written back through the field, rather than mutating
            // the repository's own set in place.
            val sources = LinkedHashSet(sources(repository))
            sources.remove(source)
            setSources(repository, sources)
            // The repository is reloaded without this source, then exactly the ids recorded at
            // mount are removed from the selection.
            repository.reload()
            for (id in ids) repository.removePack(id)
        }

        /** Releases the prepared snapshots. Runs only after a reload that finished after this pack
         *  was unmounted. */
        fun close() {
            prepared.close()
        }
    }

    private fun mount(packs: List<CachedPack>): MountedPacks {
        // Stage exceptions pass through; any other failure becomes one.
        val prepared = try {
            prepareFabricPacks(packs)
        } catch (failure: ContentStageException) {
            throw failure
        } catch (failure: Exception) {
            // A failure without a message is reported by its exception class name.
            throw ContentStageException("Synthetic pack snapshot failed: ${failure.message ?: failure.javaClass.simpleName}")
        }
        // Publish before the repository exposes the pack.
        val publication = dataPacks?.publish(prepared.packs)
        // The repository calls this on each of its reloads, so fresh Pack instances are built from
        // the same snapshots every time.
        val source = RepositorySource { sink ->
            for (pack in prepared.packs) {
                // The synthetic packs are required, placed at the top and fixed in position, so
                // they stay above user-selected packs.
                sink.accept(
                    Pack(
                        PackLocationInfo(
                            pack.id,
                            Component.literal(pack.owner.packageId.value),
                            WIRE_SOURCES.getValue(pack.wire),
                            Optional.empty(),
                        ),
                        FilePackResources.FileResourcesSupplier(pack.snapshotPath),
                        syntheticPackMetadata(pack.owner),
                        PackSelectionConfig(true, Pack.Position.TOP, true),
                    ),
                )
            }
        }
        val ids = prepared.packs.map { it.id }
        val repository = minecraft.resourcePackRepository
        // Owners come from the offered packs, matching the set that switch compares against
        // mountedPacks.
        val owned = MountedPacks(packs.mapTo(HashSet()) { it.owner }, prepared, publication, source, ids)
        try {
            val sources = LinkedHashSet(sources(repository))
            sources.add(source)
            setSources(repository, sources)
            repository.reload()
            // The ids are selected only after the reload that made the new source's packs known to
            // the repository.
            for (id in ids) repository.addPack(id)
            return owned
        } catch (failure: Throwable) {
            // Unmount before closing so a later reload cannot read a closed pack.
            runCatching { owned.unmount() }.exceptionOrNull()?.let(failure::addSuppressed)
            runCatching { owned.close() }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * Runs a client resource reload and waits for it. Gives up with a [ContentStageException] once
     * the loading overlay stayed absent for [RELOAD_OVERLAY_ABSENT_POLLS] consecutive polls or
     * [RELOAD_ABANDON_CAP] has passed, and when the reload itself fails.
     */
    private fun reloadResources() {
        // The submitted call returns the reload's own future.
        val reload = minecraft.submit { minecraft.reloadResourcePacks() }.join()
        // Measured with nanoTime so wall-clock changes cannot shorten or extend the cap.
        val deadline = System.nanoTime() + RELOAD_ABANDON_CAP.toNanos()
        var overlayAbsentPolls = 0
        while (true) {
            try {
                reload.get(RELOAD_POLL_MILLIS, TimeUnit.MILLISECONDS)
                return
            } catch (timeout: TimeoutException) {
                // The overlay is read on the client thread. This call blocks until that check has
                // run.
                val overlayPresent = minecraft.submit { minecraft.gui.overlay() != null }.join()
                // A reappearing overlay restarts the count of absent polls.
                overlayAbsentPolls = if (overlayPresent) 0 else overlayAbsentPolls + 1
                // With 200 ms polls, 15 consecutive polls without the loading overlay give up
                // after about 3 seconds of no visible reload. The 10-minute cap bounds a reload
                // whose overlay keeps reappearing.
                if (overlayAbsentPolls >= RELOAD_OVERLAY_ABSENT_POLLS || System.nanoTime() > deadline) {
                    throw ContentStageException(
                        "Client resource reload failed; vanilla recovered by dropping the selected " +
                            "packs without completing the reload",
                    )
                }
            } catch (failure: ExecutionException) {
                // The reload's own failure is carried as the cause. The message falls back from
                // the cause to the wrapper to a fixed text.
                val cause = failure.cause
                throw ContentStageException(
                    "Client resource reload failed: ${cause?.message ?: failure.message ?: "unknown cause"}",
                )
            }
        }
    }

    private fun setSources(repository: PackRepository, sources: Set<RepositorySource>) {
        SOURCES_FIELD.set(repository, sources)
    }

    companion object {
        // Poll cadence and the number of consecutive overlay-absent polls before giving up.
        private const val RELOAD_POLL_MILLIS = 200L
        private const val RELOAD_OVERLAY_ABSENT_POLLS = 15

        private val RELOAD_ABANDON_CAP: Duration = Duration.ofMinutes(10)

        // PackRepository keeps its source set private.
        private val SOURCES_FIELD = PackRepository::class.java.getDeclaredField("sources")
            .apply { isAccessible = true }

        // One source per wire kind, its description suffixed with the wire name.
        private val WIRE_SOURCES: Map<WireKind, PackSource> = WireKind.entries.associateWith { wire ->
            PackSource.create(
                { component -> Component.empty().append(component).append("\n(${wire.name.lowercase()})") },
                true,
            )
        }
    }
}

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
internal fun refusePackPathCollisions(archives: List<Pair<CachedPack, Path>>) {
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
internal fun prepareFabricPacks(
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
