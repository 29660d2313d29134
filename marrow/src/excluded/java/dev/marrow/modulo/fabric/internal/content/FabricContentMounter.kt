/*
 * Stages and mounts cached module content on the Minecraft client. stage reads and verifies the
 * cached registry delta, if there is one, decodes it strictly and lets a fresh
 * ClientContentApplier check it. It then returns a Staged holder, or null when there is neither a
 * delta nor a pack. Staged.commit snapshots and commits the registries, injects the verified pack
 * snapshots into the client PackRepository as an extra RepositorySource and waits for a resource
 * reload. restoreAndVerify undoes this in reverse order: it revokes the publication, unmounts the
 * packs, restores and checks the registries, then reloads again.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientContentLookup
import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.content.PackArchiveException
import dev.marrow.modulo.content.PackArchiveValidator
import dev.marrow.modulo.content.RegistryDelta
import dev.marrow.modulo.content.RegistryDeltaCodec
import dev.marrow.modulo.fabric.internal.activation.ContentMounter
import dev.marrow.modulo.fabric.internal.activation.StagedContent
import dev.marrow.modulo.fabric.internal.activation.VerifiedSnapshot
import dev.marrow.modulo.fabric.internal.activation.verifiedSnapshot
import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedPack

import java.lang.reflect.Field
import java.nio.file.Path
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
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.server.packs.repository.RepositorySource

/**
 * Binds [ContentMounter] to Minecraft's `PackRepository`: mounts snapshot-backed synthetic packs
 * and mutates the client registries through [ClientContentApplier].
 */
public class FabricContentMounter(
    private val minecraft: Minecraft,
    private val dataPacks: ConnectionServerDataPacks? = null,
    private val layer: ConnectionServerDataPacks.Layer = ConnectionServerDataPacks.Layer.NETWORK,
) : ContentMounter {
    override fun stage(content: CachedContent): StagedContent? {
        // This first collision check runs on the cached archive paths; prepareFabricPacks repeats
        // it on the snapshot copies.
        refusePackPathCollisions(content.packs.map { it to it.path })
        val cachedDelta = content.registryDelta
        if (cachedDelta == null) {
            // With no delta, only packs can make content, so an empty pack list means there is
            // nothing to stage.
            return if (content.packs.isNotEmpty()) {
                Staged(minecraft, null, null, content.packs, dataPacks, layer)
            } else {
                null
            }
        }
        // The payload is read against the digest recorded in the cache before any decoding.
        val payload = VerifiedCacheRead.readVerified(
            cachedDelta.path,
            cachedDelta.digest,
            "Registry delta",
        )
        // Any decode exception is turned into a ContentStageException that carries the decoder's
        // message.
        val delta = try {
            RegistryDeltaCodec.decode(payload)
        } catch (failure: Exception) {
            throw ContentMounter.ContentStageException("Registry delta failed strict decode: ${failure.message}")
        }
        val applier = ClientContentApplier()
        val violations = applier.stage(delta)
        if (violations.isNotEmpty()) {
            // All violations are joined with "; " and cut to 400 characters, so a long list cannot
            // swell the message.
            throw ContentMounter.ContentStageException(
                "Content stage rejected the delta: " + violations.joinToString("; ").take(400),
            )
        }
        // The same applier that accepted the delta is passed on, so commit works on its staged
        // state.
        return Staged(minecraft, applier, delta, content.packs, dataPacks, layer)
    }

    /**
     * One commit/restore cycle; applier and delta are both null on the pack-only path.
     */
    private class Staged(
        private val minecraft: Minecraft,
        private val applier: ClientContentApplier?,
        private val delta: RegistryDelta?,
        private val packs: List<CachedPack>,
        private val dataPacks: ConnectionServerDataPacks?,
        private val layer: ConnectionServerDataPacks.Layer,
    ) : StagedContent {
        /**
         * Guards against a second commit until restoreAndVerify resets it; the fields below are
         * filled during commit and cleared on restore.
         */
        private var committed = false
        private var snapshot: ContentSnapshot? = null
        private var publication: ConnectionServerDataPacks.Publication? = null
        private var preparedPacks: PreparedFabricPacks? = null
        private var packSource: RepositorySource? = null
        private var packIds: List<String> = emptyList()

        /**
         * The reload is polled every [RELOAD_POLL_MILLIS]; after [RELOAD_OVERLAY_ABSENT_POLLS]
         * consecutive polls without the reload overlay the reload is treated as abandoned.
         */
        companion object {
            private const val RELOAD_POLL_MILLIS = 200L
            private const val RELOAD_OVERLAY_ABSENT_POLLS = 15

            /** Upper bound on the total wait for a resource reload to complete. */
            private val RELOAD_ABANDON_CAP: Duration = Duration.ofMinutes(10)

            /** Reflective access to `PackRepository`'s private `sources` field, used to replace it. */
            private val SOURCES_FIELD: Field =
                PackRepository::class.java.getDeclaredField("sources").apply { isAccessible = true }
        }

        override fun commit(factories: CollectedContentFactories) {
            check(!committed) { "Content was already committed" }
            committed = true
            val committedDelta = delta
            val committedApplier = applier
            if (committedApplier != null && committedDelta != null) {
                // The snapshot is taken before commit, so it records the pre-batch sizes that
                // restore returns to.
                val snap = committedApplier.snapshot(committedDelta, factories)
                snapshot = snap
                try {
                    committedApplier.commit(committedDelta, factories)
                } catch (cause: NormalizationRefusedException) {
                    // Only a normalization refusal resets state, so restoreAndVerify then takes
                    // the uncommitted path. Any other failure leaves committed true, and
                    // restoreAndVerify rolls back from the snapshot.
                    committed = false
                    snapshot = null
                    throw cause
                }
            }
            // Packs are mounted after the registries change, so a single reload picks up both.
            mountPacks()
            reloadResources()
        }

        /** The committed lookup of this cell's applier, or null on the pack-only branch. */
        override fun contentLookup(): ClientContentLookup? =
            applier?.committedState as ClientContentLookup?

        override fun restoreAndVerify() {
            // If nothing was committed, the only cleanup is to drop the applier's staged
            // normalization; on the pack-only path there is no applier and this does nothing.
            if (!committed) {
                applier?.abandonStagedNormalization()
                return
            }
            val restore = {
                // Revoke the publication before the packs are unmounted.
                publication?.revoke()
                publication = null
                unmountPacks()
                // The packs detach before the registries they reference are restored.
                val snap = snapshot
                val committedApplier = applier
                if (committedApplier != null && snap != null) {
                    // assertRestored checks the registries against the same snapshot that was just
                    // restored.
                    committedApplier.restore(snap)
                    committedApplier.assertRestored(snap)
                }
                reloadResources()
            }
            val packs = preparedPacks
            // With prepared packs, the restore block is handed to closeAfterSuccessfulRestore
            // instead of being run directly.
            if (packs == null) {
                restore()
            } else {
                packs.closeAfterSuccessfulRestore(restore)
            }
            // These resets are reached only if the restore did not throw, so a failed restore
            // leaves committed true.
            committed = false
            snapshot = null
            preparedPacks = null
            packSource = null
            packIds = emptyList()
        }

        private fun mountPacks() {
            // With no packs, neither a source nor a publication is created, and unmountPacks later
            // returns early.
            if (packs.isEmpty()) return
            val prepared = try {
                prepareFabricPacks(packs)
            } catch (cause: ContentMounter.ContentStageException) {
                // Stage exceptions pass through unchanged. Others are wrapped, so an IOException
                // with no message reads "Synthetic pack snapshot failed: IOException".
                throw cause
            } catch (cause: Exception) {
                val detail = cause.message ?: cause.javaClass.simpleName
                throw ContentMounter.ContentStageException("Synthetic pack snapshot failed: $detail")
            }
            preparedPacks = prepared
            // Without a ConnectionServerDataPacks, publication stays null, and revoking on restore
            // does nothing.
            publication = dataPacks?.publish(layer, prepared.packs)
            // The source reports every prepared pack each time the repository queries it. A pack
            // whose metadata fails to read makes readMetaAndCreate return null, which throws here.
            val source = RepositorySource { consumer ->
                for (pack in prepared.packs) {
                    val resolved = Pack.readMetaAndCreate(
                        PackLocationInfo(
                            pack.id,
                            Component.literal(pack.id),
                            PackSource.SERVER,
                            Optional.empty(),
                        ),
                        FilePackResources.FileResourcesSupplier(pack.snapshotPath),
                        PackType.CLIENT_RESOURCES,
                        PackSelectionConfig(true, Pack.Position.TOP, true),
                    ) ?: throw ContentMounter.ContentStageException(
                        "Synthetic pack ${pack.id} failed metadata validation",
                    )
                    consumer.accept(resolved)
                }
            }
            packSource = source
            packIds = prepared.packs.map { it.id }
            val repository = minecraft.resourcePackRepository
            // The sources field is private, so a copy with this source appended is written back
            // through reflection. The LinkedHashSet keeps the existing order.
            setSources(repository, LinkedHashSet<RepositorySource>(repository.sources).also { it.add(source) })
            // The reload makes the new pack ids known to the repository before addPack selects
            // them.
            repository.reload()
            // Select the mounted packs at the top of the stack.
            for (id in packIds) repository.addPack(id)
        }

        private fun unmountPacks() {
            val source = packSource ?: return
            val repository = minecraft.resourcePackRepository
            // This mirrors mountPacks: the source is dropped, the repository reloads, then the
            // pack ids are deselected.
            setSources(repository, LinkedHashSet<RepositorySource>(repository.sources).also { it.remove(source) })
            repository.reload()
            for (id in packIds) repository.removePack(id)
        }

        /**
         * Triggers a resource reload on the client thread and waits for it to complete, failing if it
         * errors, if the reload overlay stays absent for too many polls, or if the abandon cap passes.
         */
        private fun reloadResources() {
            // submit runs the reload on the client thread. join waits only for that hand-off and
            // yields the reload's own future.
            val outcome = minecraft.submit {
                minecraft.reloadResourcePacks()
            }.join()
            val deadline = System.nanoTime() + RELOAD_ABANDON_CAP.toNanos()
            var overlayAbsentPolls = 0
            while (true) {
                try {
                    // Each wait lasts at most 200 ms; a finished reload returns at once.
                    outcome.get(RELOAD_POLL_MILLIS, TimeUnit.MILLISECONDS)
                    return
                } catch (e: TimeoutException) {
                    val overlayPresent = minecraft.submit { minecraft.gui.overlay() != null }.join()
                    // Only consecutive polls without the overlay count: 15 of them at 200 ms is
                    // about 3 seconds, or the 10-minute deadline ends the wait.
                    overlayAbsentPolls = if (overlayPresent) 0 else overlayAbsentPolls + 1
                    if (overlayAbsentPolls >= RELOAD_OVERLAY_ABSENT_POLLS || System.nanoTime() > deadline) {
                        throw ContentMounter.ContentStageException(
                            "Client resource reload failed; vanilla recovered by dropping the selected " +
                                "packs without completing the reload",
                        )
                    }
                } catch (cause: ExecutionException) {
                    // A reload that failed with an exception reports its underlying reason.
                    val detail = cause.cause?.message ?: cause.message ?: "unknown cause"
                    // The message prefers the cause's reason over the wrapper's text.
                    throw ContentMounter.ContentStageException("Client resource reload failed: $detail")
                }
            }
        }

        private fun setSources(repository: PackRepository, sources: Set<RepositorySource>) {
            // The whole set is replaced rather than changed in place.
            SOURCES_FIELD.set(repository, sources)
        }
    }
}

/**
 * The id is "modulo/" followed by the digest's value, so identical pack bytes get the same id.
 */
fun syntheticPackId(digest: Sha256): String = "modulo/${digest.value}"

/**
 * Refuses synthetic packs whose archives would place content on the same pack path.
 */
fun refusePackPathCollisions(archives: List<Pair<CachedPack, Path>>) {
    // With fewer than two archives there is nothing to collide with.
    if (archives.size < 2) return
    try {
        // Each archive is labelled by its owner's package id for the validator.
        PackArchiveValidator.refuseCollidingPaths(
            archives.map { (pack, archive) -> pack.owner.packageId.value to archive },
        )
    } catch (failure: PackArchiveException) {
        throw ContentMounter.ContentStageException(failure.message ?: "Synthetic packs collide on a pack path")
    }
}

/**
 * Takes a verified snapshot of each pack and retains its path for the lifetime of the returned
 * PreparedFabricPacks. It checks the snapshot copies for path collisions, and on any failure
 * releases every snapshot recorded so far before rethrowing.
 */
fun prepareFabricPacks(packs: List<CachedPack>, temporaryRoot: Path? = null): PreparedFabricPacks {
    val snapshots = ArrayList<VerifiedSnapshot>(packs.size)
    try {
        val prepared = packs.map { pack ->
            val id = syntheticPackId(pack.digest)
            val snapshot = verifiedSnapshot(pack.path, pack.digest, pack.expectedBytes, "Synthetic pack $id", temporaryRoot)
            snapshots += snapshot
            // Every retained path is released in the catch below if a later pack or the collision
            // check fails.
            SnapshotRetirement.retain(snapshot.path)
            PreparedFabricPack(id, snapshot.path)
        }
        refusePackPathCollisions(packs.zip(prepared.map(PreparedFabricPack::snapshotPath)))
        return PreparedFabricPacks(prepared, snapshots)
    } catch (failure: Throwable) {
        // Release retained snapshots in reverse order; release failures ride along as suppressed.
        snapshots.asReversed().forEach { snapshot ->
            runCatching { SnapshotRetirement.release(snapshot.path) }.onFailure(failure::addSuppressed)
        }
        // The original failure is rethrown; any failures from releasing snapshots are attached to
        // it as suppressed exceptions.
        throw failure
    }
}
