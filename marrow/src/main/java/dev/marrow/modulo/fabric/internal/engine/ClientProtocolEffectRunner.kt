/*
 * Carries out the side effects that a client configuration state machine asks for, one
 * ClientCommand at a time, and reports each result back as a ClientEvent through submit. A sync
 * runs in this order: trust is evaluated, offer segments are assembled into an offer, and the
 * offer is checked against the content-addressed cache to build a missing-chunk inventory. Chunks
 * are then written into per-entry cache sessions, blobs are committed with validation and pinning,
 * and pinned content is mounted through LoadedSlices. The commands share state that lives across
 * calls: open transfers by entry index, cache pins by digest, deadline timers by purpose, and byte
 * counters for progress. Trust completion and timers call submit from whichever thread completes
 * or fires them, and close releases everything still held.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.activation.LoadedSlices
import dev.marrow.modulo.fabric.internal.cache.CacheInventory
import dev.marrow.modulo.fabric.internal.cache.CacheInventoryState
import dev.marrow.modulo.fabric.internal.cache.CacheObjectAlreadyCompleteException
import dev.marrow.modulo.fabric.internal.cache.CachePublicationDisposition
import dev.marrow.modulo.fabric.internal.cache.ContentAddressedCache
import dev.marrow.modulo.fabric.internal.cache.DigestMismatchException
import dev.marrow.modulo.fabric.internal.cache.InvalidArtifactException
import dev.marrow.modulo.fabric.internal.cache.ValidatedPinResult
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressBus
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressEvent
import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.ProfileOfferAssembler
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SegmentAcceptance
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncCommitStatus
import dev.marrow.modulo.protocol.client.SyncInventoryEntry
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.internal.configuration.ClientCommand
import dev.marrow.modulo.protocol.internal.configuration.ClientCommitResult
import dev.marrow.modulo.protocol.internal.configuration.ClientEvent
import dev.marrow.modulo.protocol.internal.configuration.ClientState
import dev.marrow.modulo.protocol.internal.configuration.DeadlinePurpose
import dev.marrow.modulo.protocol.internal.configuration.DeadlineToken
import dev.marrow.modulo.protocol.internal.configuration.ProtocolFailure
import dev.marrow.modulo.protocol.internal.configuration.TrustResolution
import dev.marrow.modulo.protocol.internal.configuration.protocolFailure

import java.io.IOException
import java.util.BitSet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlin.NoWhenBranchMatchedException

/**
 * The submit callback receives every outcome, including failures, which are mostly turned into
 * events rather than thrown. stepDeadlineMillis sizes STEP deadlines, and mountTimingClock is only
 * read when mountTiming is set.
 */
internal class ClientProtocolEffectRunner(
    private val transport: EngineTransport,
    private val cache: ContentAddressedCache,
    private val trust: ClientTrust.Gate,
    private val activator: LoadedSlices,
    private val wire: WireKind,
    private val progress: ClientProgressBus,
    private val deadlines: ScheduledExecutorService,
    private val submit: (ClientEvent) -> Unit,
    private val onAuthorityObserved: () -> Unit,
    private val stepDeadlineMillis: Long,
    private val mountTiming: MountTiming? = null,
    private val mountTimingClock: () -> Long = { System.nanoTime() }
) : AutoCloseable {
    // Collects offer segments until a complete logical record is available.
    private val assembler = ProfileOfferAssembler()
    // Holds open transfers by offer entry index. Each is created on the first chunk for that
    // entry, removed when the blob is committed, and closed by close if it is still open.
    private val transfers = HashMap<Int, TransferEffect>()
    // Holds pins by digest, in insertion order so that close can release them newest first.
    // MountProfile moves entries out of this map into the leases it hands to the activator.
    private val pins = LinkedHashMap<Sha256, ContentAddressedCache.PinnedObject>()
    // Holds at most one scheduled timer per deadline purpose; arming a purpose replaces its
    // previous timer.
    private val timers = HashMap<DeadlinePurpose, ScheduledFuture<*>>()
    // Counts only chunks seen for the first time and is capped at transferTotalBytes. Both
    // counters are reset whenever a new offer is completed.
    private var receivedBytes = 0L
    private var transferTotalBytes = 0L
    private var closed = false

    // Throws IllegalStateException once closed. Otherwise each command's failures are caught and
    // submitted as events, except a VirtualMachineError during mount.
    fun execute(command: ClientCommand, state: ClientState) {
        check(!closed) { "Client protocol effects are closed" }
        when (command) {
            is ClientCommand.Send -> {
                // A codec is built per send, bounded by the transaction's negotiated maximum frame
                // size.
                transport.send(ClientFrameCodec(state.transaction.maximumFrameBytes).encode(command.frame))
                // Stamp the moment the activation result frame has been written.
                if (command.frame.messageType == ClientMessageType.ACTIVATE_RESULT) {
                    mountTiming?.stampActivateResultWritten(mountTimingClock())
                }
            }
            is ClientCommand.EvaluateTrust -> {
                // Only synchronous failures reach the catch below. An asynchronous failure, or a
                // null decision, becomes a rejected TrustResolution instead.
                try {
                    onAuthorityObserved()
                    progress.publish(ClientProgressEvent.SessionStarted(command.challenge.displayName))
                    trust.evaluate().whenComplete { decision, failure ->
                        val resolution = if (failure != null || decision == null) {
                            // Diagnostics are cut to 160 characters on both the failure and the
                            // success path.
                            TrustResolution(false, "Trust evaluation failed: ${failure?.message ?: "no decision"}".take(160))
                        } else {
                            TrustResolution(decision.accepted, decision.diagnostic.take(160))
                        }
                        progress.publish(ClientProgressEvent.TrustResolved(resolution.accepted))
                        submit(ClientEvent.TrustResolved(command.operation, resolution))
                    }
                } catch (failure: Throwable) {
                    submit(ClientEvent.EffectFailed(command.operation, failure.protocolFailure()))
                }
            }
            is ClientCommand.AcceptOfferSegment -> {
                try {
                    // Accepted and Duplicate mean more segments are needed, so nothing is
                    // submitted yet.
                    val result = assembler.accept(command.segment)
                    if (result == SegmentAcceptance.Accepted ||
                        result == SegmentAcceptance.Duplicate) return
                    // Any other non-complete result is thrown so that the generic catch reports it
                    // as EffectFailed.
                    if (result !is SegmentAcceptance.Complete) throw NoWhenBranchMatchedException()
                    val offer = ProfileSyncCodec.decodeOffer(result.logicalRecord)
                    val chunkBytes = ClientFrameContract.blobChunkDataBytes(state.transaction.maximumFrameBytes)
                    val missing = ArrayList<SyncInventoryEntry>()
                    var pendingBytes = 0L
                    // inventoryAndPin may pin pinned kinds as a side effect, so complete entries
                    // are already leased before the offer is reported.
                    offer.entries.forEachIndexed { index, entry ->
                        val cacheInventory = inventoryAndPin(entry, offer)
                        if (cacheInventory.state != CacheInventoryState.COMPLETE) {
                            // Ceiling division gives the chunk count: size 10000 with 4096-byte
                            // chunks gives (10000 + 4095) / 4096 = 3. Overflow throws
                            // ArithmeticException, which is reported as EffectFailed.
                            val blobChunks =
                                Math.toIntExact(Math.addExact(entry.size, chunkBytes.toLong() - 1L) / chunkBytes.toLong())
                            // A transfer resumes only from partial data written with the same
                            // chunk size; otherwise the entry restarts at chunk 0. For example, a
                            // partial entry with 2 durable 4096-byte chunks starts at 2.
                            val start = if (
                                cacheInventory.state == CacheInventoryState.PARTIAL &&
                                cacheInventory.chunkBytes == chunkBytes
                            ) cacheInventory.durableContiguousChunks.coerceAtMost(blobChunks) else 0
                            missing += SyncInventoryEntry(index, chunkBytes, start.toLong())
                            // Skipped bytes are capped at the entry size because the last chunk
                            // may be short. With size 10000: start 2 skips 8192 and adds 1808
                            // pending bytes, while start 3 caps 12288 to 10000 and adds 0.
                            val skipped = Math.multiplyExact(start.toLong(), chunkBytes.toLong()).coerceAtMost(entry.size)
                            pendingBytes = Math.addExact(pendingBytes, Math.subtractExact(entry.size, skipped))
                        }
                    }
                    transferTotalBytes = pendingBytes
                    receivedBytes = 0L
                    progress.publish(ClientProgressEvent.OfferReceived(offer.packageCount, pendingBytes))
                    submit(ClientEvent.OfferReady(command.operation, command.segment.offerId, offer, missing))
                } catch (failure: InvalidArtifactException) {
                    submit(ClientEvent.EffectFailed(command.operation, ProtocolFailure(
                        ProtocolErrorCode.ARTIFACT_INVALID, failure.message ?: "Artifact is invalid for its offered kind"
                    )))
                } catch (failure: Throwable) {
                    submit(ClientEvent.EffectFailed(command.operation, failure.protocolFailure()))
                }
            }
            is ClientCommand.WriteChunk -> {
                val transfer = command.transfer
                try {
                    // The first chunk for an entry opens its session, and later chunks reuse it.
                    val effect = transfers.getOrPut(transfer.entryIndex) {
                        openTransfer(transfer.entryIndex, transfer.entry, transfer.chunkSize, transfer.startChunk)
                    }
                    // The session is null when the cache already held the complete object, so the
                    // chunk is not written but is still acknowledged.
                    effect.session?.writeChunk(Math.toIntExact(command.chunk.chunkIndex), command.chunk.data.toByteArray())
                    // The index is relative to the resume point: with startChunk 2, chunk 4 maps
                    // to position 2. Overflow throws and is reported as EffectFailed.
                    val relativeIndex =
                        Math.toIntExact(Math.subtractExact(command.chunk.chunkIndex, transfer.startChunk))
                    // Chunks already marked as received are stored again but do not add to the
                    // progress count.
                    val wasNew = !effect.sessionReceived[relativeIndex]
                    effect.sessionReceived.set(relativeIndex)
                    if (wasNew) {
                        // minOf keeps progress from going past the total announced with the offer.
                        receivedBytes = minOf(
                            transferTotalBytes,
                            Math.addExact(receivedBytes, command.chunk.data.size.toLong())
                        )
                        progress.publish(ClientProgressEvent.TransferProgress(receivedBytes, transferTotalBytes))
                    }
                    submit(ClientEvent.ChunkStored(command.operation, acknowledgement(command, effect)))
                } catch (failure: Throwable) {
                    submit(ClientEvent.EffectFailed(command.operation, failure.protocolFailure()))
                }
            }
            is ClientCommand.CommitBlob -> {
                // The plan entry at the cursor supplies the entry index, chunk size and resume
                // point for this commit.
                val planEntry = state.plan.getOrNull(state.planCursor)
                if (planEntry == null) {
                    submit(ClientEvent.EffectFailed(
                        command.operation,
                        ProtocolFailure(ProtocolErrorCode.STATE_VIOLATION, "Commit has no plan descriptor")
                    ))
                    return
                }
                val digest = Sha256(command.entry.digest.hex())
                // The transfer is removed whatever the outcome, so a later commit for the same
                // index starts fresh.
                var effect = transfers.remove(planEntry.entryIndex)
                var existing = effect?.alreadyPresent == true
                try {
                    // When no chunk arrived in this sync but the entry resumed past chunk 0, a
                    // session is opened over the durable chunks already in the cache. With
                    // startChunk 0 and no transfer, the result falls through to CORRUPT.
                    if (effect == null && planEntry.startChunk > 0L) {
                        effect = openTransfer(
                            planEntry.entryIndex,
                            command.entry,
                            planEntry.chunkSize,
                            planEntry.startChunk
                        )
                        existing = effect.alreadyPresent
                    }
                    // Cases are checked in order: an object already present is verified; a missing
                    // session is CORRUPT; an incomplete session is closed and reported CORRUPT;
                    // otherwise the blob is committed.
                    val result = when {
                        existing -> {
                            if (ensurePresent(command.entry, state.offer)) {
                                ClientCommitResult(SyncCommitStatus.PRESENT)
                            } else {
                                ClientCommitResult(SyncCommitStatus.CORRUPT)
                            }
                        }
                        effect?.session == null -> ClientCommitResult(SyncCommitStatus.CORRUPT)
                        !effect.session.complete() -> {
                            effect.session.close()
                            ClientCommitResult(SyncCommitStatus.CORRUPT)
                        }
                        else -> {
                            // Pinned kinds are committed and pinned in one call. Any earlier pin
                            // for the same digest is replaced and closed.
                            val disposition = if (pinnedKind(command.entry.kind)) {
                                val committed = effect.session.commitAndPin(validator(command.entry, state.offer))
                                pins.put(digest, committed.pin)?.close()
                                committed.publication.disposition
                            } else {
                                effect.session.commitWithDisposition(validator(command.entry, state.offer))
                                    .disposition
                            }
                            // A publication that found the object already published counts as
                            // PRESENT rather than COMMITTED.
                            ClientCommitResult(
                                if (disposition == CachePublicationDisposition.EXISTING) SyncCommitStatus.PRESENT
                                else SyncCommitStatus.COMMITTED
                            )
                        }
                    }
                    // Successful commits of pinned kinds must end up holding a pin; ensurePin
                    // returns at once if the digest is already pinned.
                    val verifiedResult =
                        if (result.status == SyncCommitStatus.COMMITTED || result.status == SyncCommitStatus.PRESENT) {
                            if (pinnedKind(command.entry.kind) && !ensurePin(command.entry, state.offer)) {
                                ClientCommitResult(
                                    SyncCommitStatus.CORRUPT,
                                    "Client slice could not be pinned after commit"
                                )
                            } else {
                                result
                            }
                        } else {
                            result
                        }
                    submit(ClientEvent.BlobCommitted(command.operation, verifiedResult))
                } catch (_: DigestMismatchException) {
                    submit(ClientEvent.BlobCommitted(command.operation, ClientCommitResult(SyncCommitStatus.CORRUPT)))
                } catch (failure: InvalidArtifactException) {
                    submit(ClientEvent.BlobCommitted(
                        command.operation,
                        ClientCommitResult(SyncCommitStatus.INVALID_ARTIFACT, failure.message)
                    ))
                } catch (failure: Throwable) {
                    // Other failures close the open session, ignore any error from closing it, and
                    // fail the effect.
                    runCatching { effect?.session?.close() }
                    submit(ClientEvent.EffectFailed(command.operation, failure.protocolFailure()))
                }
            }
            is ClientCommand.MountProfile -> {
                // Leases are collected by kind and handed to the activator as one set.
                val slices = ArrayList<CachedSlice>()
                val packs = ArrayList<CachedPack>()
                val libraries = ArrayList<CachedLibrary>()
                var delta: CachedDelta? = null
                // Until this becomes true, the leases gathered here are released on failure. Once
                // activate is called they belong to the activator and are not released here.
                var ownershipTransferred = false
                // Marks the start of the mount phase; does nothing when timing is off.
                mountTiming?.stampMountBegin(mountTimingClock())
                try {
                    for (entry in command.offer.entries) {
                        // Each pinned kind is revalidated and leased afresh at mount time, because
                        // the cache may have changed since commit.
                        if (!pinnedKind(entry.kind)) continue
                        val digest = Sha256(entry.digest.hex())
                        when (val validated =
                            cache.validatedPin(digest, entry.size, validator(entry, command.offer))) {
                            ValidatedPinResult.Missing -> throw ProtocolException(
                                ProtocolErrorCode.CACHE_IO,
                                "Blob ${entry.digest.hex().take(12)} vanished before activation"
                            )
                            is ValidatedPinResult.InvalidArtifact ->
                                throw InvalidArtifactException(validated.diagnostic)
                            is ValidatedPinResult.Valid -> {
                                val leased = validated.pin
                                // The pin taken at commit time is closed, and the new lease
                                // replaces it in the cached object.
                                pins.remove(digest)?.close()
                                when (entry.kind) {
                                    // Slices and assets need a package index; a null index throws
                                    // IllegalStateException, which releases the gathered leases
                                    // and fails activation.
                                    SyncBlobKind.CLIENT_SLICE -> slices += CachedSlice(
                                        command.offer.packages[entry.packageIndex ?: error("Required value was null.")],
                                        leased.path,
                                        digest,
                                        leased,
                                        entry.size
                                    )
                                    SyncBlobKind.ASSET -> packs += CachedPack(
                                        command.offer.packages[entry.packageIndex ?: error("Required value was null.")],
                                        leased.path,
                                        digest,
                                        leased,
                                        entry.size,
                                        wire
                                    )
                                    SyncBlobKind.REGISTRY_DELTA -> delta = CachedDelta(leased.path, digest, leased)
                                    SyncBlobKind.LIBRARY -> libraries += CachedLibrary(
                                        leased.path, digest, leased, entry.size
                                    )
                                    // Reaching this branch throws IllegalStateException, which is
                                    // handled by the generic catch below.
                                    SyncBlobKind.RELEASE -> error("RELEASE is never pinned")
                                }
                            }
                        }
                    }
                    val content = CachedContent(delta, packs, libraries)
                    progress.publish(ClientProgressEvent.Activating(command.offer.profileId))
                    // This is set before activate is called, so a failure thrown from inside
                    // activate does not release leases a second time.
                    ownershipTransferred = true
                    when (val outcome = activator.activate(wire, command.offer, slices, content, mountTiming)) {
                        is ActivationOutcome.Active -> {
                            progress.publish(transitionOf(outcome))
                            submit(ClientEvent.ActivationResolved(command.operation, true))
                        }
                        is ActivationOutcome.Failed -> submit(ClientEvent.ActivationResolved(
                            command.operation, false, outcome.diagnostic.take(512)
                        ))
                    }
                } catch (failure: VirtualMachineError) {
                    if (!ownershipTransferred) {
                        try {
                            CachedContent(delta, packs, libraries).closeLeases()
                            closeSlices(slices)
                        } catch (cleanupFailure: Throwable) {
                            if (cleanupFailure !== failure) {
                                try {
                                    failure.addSuppressed(cleanupFailure)
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    }
                    throw failure
                } catch (failure: Throwable) {
                    // The message, or the exception's class name if there is none, is cut to 512
                    // characters to match the activator's diagnostic limit above.
                    if (!ownershipTransferred) {
                        CachedContent(delta, packs, libraries).closeLeases()
                        closeSlices(slices)
                    }
                    submit(ClientEvent.ActivationResolved(
                        command.operation,
                        false,
                        (failure.message ?: failure.javaClass.simpleName).take(512)
                    ))
                }
            }
            is ClientCommand.ArmDeadline -> arm(command.token)
            is ClientCommand.CancelDeadline -> timers.remove(command.purpose)?.cancel(false)
            is ClientCommand.DeactivateProfile -> {
                // A thrown backendLeft reports the deactivation as uncertain rather than failed
                // outright, since content may be partly unloaded.
                try {
                    activator.backendLeft()
                    progress.publish(ClientProgressEvent.ProfileDeactivated)
                    submit(ClientEvent.DeactivationResolved(command.operation, true))
                } catch (failure: Throwable) {
                    submit(ClientEvent.DeactivationResolved(
                        command.operation,
                        false,
                        "Profile deactivation became uncertain: ${failure.message ?: failure.javaClass.simpleName}"
                    ))
                }
            }
            is ClientCommand.Disconnect -> runCatching { transport.disconnect(command.diagnostic) }
            is ClientCommand.Complete -> {
                // A failing configurationFinished is treated as Kept, so no progress event is
                // published.
                @Suppress("SwallowedException")
                val settled = runCatching { activator.configurationFinished(wire, command.terminal) }
                    .getOrElse { LoadedSlices.Settled.Kept }
                // Kept publishes nothing, while RolledBack reports the profile as deactivated.
                when (settled) {
                    LoadedSlices.Settled.Kept -> Unit
                    LoadedSlices.Settled.RolledBack -> progress.publish(ClientProgressEvent.ProfileDeactivated)
                    // Content was unloaded; publish what was retained and what went down.
                    is LoadedSlices.Settled.Emptied -> progress.publish(transitionOf(settled.outcome))
                }
            }
        }
    }

    // Copies the activation outcome field for field into the progress event shown to listeners.
    private fun transitionOf(outcome: ActivationOutcome.Active): ClientProgressEvent.ProfileActive =
        ClientProgressEvent.ProfileActive(
            outcome.loaded,
            outcome.unloaded,
            outcome.retained,
            outcome.packageCount,
            outcome.packsReloaded,
            outcome.packsIn,
            outcome.packsOut,
            outcome.durationNanos
        )

    // The existing timer for the purpose is cancelled without interrupting it. Purposes other than
    // STEP and KEEPALIVE are then left unscheduled.
    private fun arm(token: DeadlineToken) {
        timers.remove(token.purpose)?.cancel(false)
        val timeout = when (token.purpose) {
            DeadlinePurpose.STEP -> stepDeadlineMillis
            DeadlinePurpose.KEEPALIVE -> KEEPALIVE_MILLIS
            else -> return
        }
        // The timer submits TimerFired carrying the exact token it was armed with.
        timers[token.purpose] = deadlines.schedule(
            { submit(ClientEvent.TimerFired(token)) },
            timeout,
            TimeUnit.MILLISECONDS
        )
    }

    // Non-pinned kinds are reported straight from the cache inventory. Pinned kinds count as
    // COMPLETE only when already pinned or freshly validated and pinned here.
    private fun inventoryAndPin(entry: SyncBlobEntry, offer: SyncProfileOffer): CacheInventory {
        val digest = Sha256(entry.digest.hex())
        if (!pinnedKind(entry.kind)) return cache.inventory(digest, entry.size)
        if (pins.containsKey(digest)) {
            return CacheInventory(CacheInventoryState.COMPLETE, BitSet())
        }
        when (val validated = cache.validatedPin(digest, entry.size, validator(entry, offer))) {
            is ValidatedPinResult.Valid -> {
                pins[digest] = validated.pin
                return CacheInventory(CacheInventoryState.COMPLETE, BitSet())
            }
            is ValidatedPinResult.InvalidArtifact -> throw InvalidArtifactException(validated.diagnostic)
            // Missing falls through to the raw inventory below.
            ValidatedPinResult.Missing -> Unit
        }
        // If the inventory says COMPLETE although validatedPin found nothing, the entry is
        // reported MISSING. Because it is then not PARTIAL, the offer handling requests it from
        // chunk 0.
        val inventory = cache.inventory(digest, entry.size)
        return if (inventory.state == CacheInventoryState.COMPLETE) {
            CacheInventory(CacheInventoryState.MISSING, BitSet())
        } else {
            inventory
        }
    }

    // Opens a cache write session for the entry. If the cache already holds the complete object,
    // the transfer is instead marked alreadyPresent with no session.
    @Throws(IOException::class)
    private fun openTransfer(
        entryIndex: Int,
        entry: SyncBlobEntry,
        chunkBytes: Int,
        startChunk: Long
    ): TransferEffect {
        // The chunk count uses the same ceiling division as in offer handling.
        val blobChunks =
            Math.toIntExact(Math.addExact(entry.size, chunkBytes.toLong() - 1L) / chunkBytes.toLong())
        return try {
            TransferEffect(
                entryIndex,
                cache.begin(Sha256(entry.digest.hex()), entry.size, chunkBytes),
                alreadyPresent = false,
                startChunk,
                blobChunks
            )
        } catch (_: CacheObjectAlreadyCompleteException) {
            TransferEffect(
                entryIndex,
                null,
                alreadyPresent = true,
                startChunk,
                blobChunks
            )
        }
    }

    // Returns true if the digest is already pinned or can now be validated and pinned, and false
    // if the object is missing. Throws InvalidArtifactException if validation rejects it.
    private fun ensurePin(entry: SyncBlobEntry, offer: SyncProfileOffer?): Boolean {
        val digest = Sha256(entry.digest.hex())
        if (pins.containsKey(digest)) return true
        val leased = when (val result = cache.validatedPin(digest, entry.size, validator(entry, offer))) {
            is ValidatedPinResult.Valid -> result.pin
            is ValidatedPinResult.InvalidArtifact -> throw InvalidArtifactException(result.diagnostic)
            ValidatedPinResult.Missing -> return false
        }
        pins[digest] = leased
        return true
    }

    // Non-pinned kinds are only checked as a verified object of the right size; no pin is taken.
    @Throws(IOException::class)
    private fun ensurePresent(entry: SyncBlobEntry, offer: SyncProfileOffer?): Boolean =
        if (pinnedKind(entry.kind)) ensurePin(entry, offer)
        else cache.verifiedObject(Sha256(entry.digest.hex()), entry.size) != null

    // Releases slice leases in reverse order of acquisition, ignoring failures so that every lease
    // gets a close attempt.
    private fun closeSlices(slices: List<CachedSlice>) {
        slices.asReversed().forEach { runCatching { it.cacheLease?.close() } }
    }

    // Calling close again does nothing. Timers are cancelled without interruption, open sessions
    // are closed, and pins are released newest first, with all close errors ignored.
    override fun close() {
        if (closed) return
        closed = true
        timers.values.forEach { it.cancel(false) }
        timers.clear()
        transfers.values.forEach { runCatching { it.session?.close() } }
        transfers.clear()
        pins.values.toList().asReversed().forEach { runCatching { it.close() } }
        pins.clear()
    }

    companion object {
        /**
         * Ten seconds.
         */
        private const val KEEPALIVE_MILLIS = 10_000L
    }
}
