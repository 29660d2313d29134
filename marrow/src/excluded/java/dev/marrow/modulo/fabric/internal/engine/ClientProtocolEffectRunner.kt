/*
 * Carries out the side effects a client configuration state machine requests, turning each
 * ClientCommand into transport writes, cache work, trust and activation calls, timers and progress
 * events, and reporting every outcome back as a ClientEvent through submit. execute is the single
 * entry point; trust, activation-barrier and timer results arrive later from completion callbacks,
 * again through submit. Offer planning fills the pin map with validated cache pins and sets the
 * byte totals. Chunk writes open transfer sessions keyed by offer entry index, commit removes and
 * finishes those sessions and pins the result, and mount hands the pinned leases to the activator.
 * close cancels timers, closes open sessions and releases pins, after which execute rejects every
 * command.
 */
package dev.marrow.modulo.fabric.internal.engine

import dev.marrow.modulo.common.Sha256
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
import dev.marrow.modulo.fabric.internal.trust.ConnectionTrustGate
import dev.marrow.modulo.fabric.internal.trust.EndpointIdentity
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
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.modulo.protocol.internal.configuration.DeadlinePurpose
import dev.marrow.modulo.protocol.internal.configuration.DeadlineToken
import dev.marrow.modulo.protocol.internal.configuration.ProtocolFailure
import dev.marrow.modulo.protocol.internal.configuration.TrustResolution
import dev.marrow.modulo.protocol.internal.configuration.protocolFailure

import java.util.BitSet
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Owns the cache sessions and pins it opens until they are committed, handed to the activator or
 * released by close. submit is the only way results reach the state machine, stepDeadlineMillis
 * sets the STEP timer, and mountTiming, when present, is stamped with readings from
 * mountTimingClock (System.nanoTime by default).
 */
internal class ClientProtocolEffectRunner(
    private val endpoint: EndpointIdentity,
    private val transport: EngineTransport,
    private val cache: ContentAddressedCache,
    private val trust: ConnectionTrustGate,
    private val activator: ProfileActivator,
    private val progress: ClientProgressBus,
    private val deadlines: ScheduledExecutorService,
    private val submit: (ClientEvent) -> Unit,
    private val activationBarrier: ActivationBarrier,
    private val onAuthorityObserved: () -> Unit,
    private val stepDeadlineMillis: Long,
    private val mountTiming: MountTiming? = null,
    private val mountTimingClock: () -> Long = { System.nanoTime() },
) : AutoCloseable {
    // Collects offer segments across calls; a single instance serves the whole connection.
    private val assembler = ProfileOfferAssembler()
    // Open transfer per offer entry index: created on that entry's first chunk, removed by commit,
    // and closed by close if still present.
    private val transfers = HashMap<Int, TransferEffect>()
    // At most one pin per digest. Insertion order is kept so close can release pins newest first,
    // and putting a new pin for a digest closes the one it replaces.
    private val pins = LinkedHashMap<Sha256, ContentAddressedCache.PinnedObject>()
    // One scheduled timer per purpose; arming a purpose cancels the timer it replaces.
    private val timers = HashMap<DeadlinePurpose, ScheduledFuture<*>>()
    // Counts bytes only from chunks new to their session and never exceeds transferTotalBytes.
    private var receivedBytes = 0L
    // Set from the plan of each complete offer; receivedBytes is reset alongside it.
    private var transferTotalBytes = 0L
    // True only after the activator reports Active; a non-ACTIVE Complete uses it to decide
    // whether a deactivation is owed.
    private var mountedProfile = false
    private var closed = false

    // Every handler runs on the caller's thread and reports its own failures as events, except
    // Send: a transport or encoding failure there is not caught and reaches the caller.
    fun execute(command: ClientCommand, state: ClientState) {
        check(!closed) { "Client protocol effects are closed" }
        when (command) {
            is ClientCommand.Send -> {
                // Each frame is encoded against the transaction's current maximum frame size.
                transport.send(
                    ClientFrameCodec(state.transaction.maximumFrameBytes).encode(command.frame),
                )
                // Stamped after the frame has been handed to the transport.
                if (command.frame.messageType == ClientMessageType.ACTIVATE_RESULT) {
                    // Taken only for ACTIVATE_RESULT frames.
                    mountTiming?.stampActivateResultWritten(mountTimingClock())
                }
            }
            is ClientCommand.EvaluateTrust -> evaluateTrust(command)
            is ClientCommand.AcceptOfferSegment -> assemble(command, state)
            is ClientCommand.WriteChunk -> writeChunk(command, state)
            is ClientCommand.CommitBlob -> commit(command, state)
            is ClientCommand.ActivateProfile -> awaitActivation(command)
            is ClientCommand.MountProfile -> mount(command, state)
            is ClientCommand.ArmDeadline -> arm(command.token)
            is ClientCommand.CancelDeadline -> timers.remove(command.purpose)?.cancel(false)
            is ClientCommand.DeactivateProfile -> deactivate(command)
            is ClientCommand.Disconnect -> runCatching { transport.disconnect(command.diagnostic) }
            is ClientCommand.Complete ->
                if (command.terminal == ConfigurationTerminal.ACTIVE) {
                    // On ACTIVE the mounted profile stays running; clearing the flag stops this
                    // runner from deactivating it on any later terminal.
                    mountedProfile = false
                } else if (mountedProfile) {
                    // Best-effort teardown: a deactivation failure is ignored, and
                    // ProfileDeactivated is still published.
                    runCatching { activator.deactivate() }
                    mountedProfile = false
                    progress.publish(ClientProgressEvent.ProfileDeactivated)
                }
        }
    }

    // Only a synchronous throw reaches the catch below. A failed or empty asynchronous evaluation
    // is turned into a rejected TrustResolution instead. For example, a null decision with no
    // error yields the diagnostic "Trust evaluation failed: no decision".
    private fun evaluateTrust(command: ClientCommand.EvaluateTrust) {
        try {
            // Invoked before the session is announced or trust is asked for.
            onAuthorityObserved()
            progress.publish(ClientProgressEvent.SessionStarted(command.challenge.displayName))
            trust.evaluate(endpoint).whenComplete { decision, error ->
                val resolution = if (error != null || decision == null) {
                    TrustResolution(
                        accepted = false,
                        diagnostic = (
                            "Trust evaluation failed: " +
                                (error?.message ?: "no decision")
                            ).take(160),
                    )
                } else {
                    // Diagnostics are cut to 160 characters on both branches.
                    TrustResolution(accepted = decision.accepted, diagnostic = decision.diagnostic.take(160))
                }
                progress.publish(ClientProgressEvent.TrustResolved(resolution.accepted))
                // Submitted from the evaluation's completion callback, not from execute.
                submit(ClientEvent.TrustResolved(command.operation, resolution))
            }
        } catch (throwable: Throwable) {
            submit(ClientEvent.EffectFailed(command.operation, throwable.protocolFailure()))
        }
    }

    private fun assemble(
        command: ClientCommand.AcceptOfferSegment,
        state: ClientState,
    ) {
        try {
            // Accepted and Duplicate produce no event; only Complete carries on.
            val acceptance = assembler.accept(command.segment)
            when (acceptance) {
                // Only a complete offer is planned; partial and duplicate segments wait.
                SegmentAcceptance.Accepted, SegmentAcceptance.Duplicate -> Unit
                is SegmentAcceptance.Complete -> {
                    // Planning inventories every entry in offer order and records only the entries
                    // whose cached copy is not COMPLETE.
                    val offer = ProfileSyncCodec.decodeOffer(acceptance.logicalRecord)
                    val chunkSize =
                        ClientFrameContract.blobChunkDataBytes(state.transaction.maximumFrameBytes)
                    val missing = ArrayList<SyncInventoryEntry>()
                    var bytesNeeded = 0L
                    offer.entries.forEachIndexed { index, entry ->
                        val inventory = inventoryAndPin(entry, offer)
                        if (inventory.state != CacheInventoryState.COMPLETE) {
                            // Ceiling division: a 10,000-byte entry with 4,096-byte chunks gives
                            // (10,000 + 4,095) / 4,096 = 3 chunks. Overflow throws
                            // ArithmeticException, which is reported as a generic failure.
                            val chunks = Math.toIntExact(Math.addExact(entry.size, chunkSize - 1L) / chunkSize)
                            // A partial object resumes from its durable contiguous prefix only
                            // when it was written with the same chunk size; otherwise the whole
                            // blob is transferred again.
                            val durablePrefix =
                                if (
                                    inventory.state != CacheInventoryState.PARTIAL ||
                                    inventory.chunkBytes != chunkSize
                                ) {
                                    0
                                } else {
                                    // Capped so a cache that reports more durable chunks than the
                                    // entry has cannot push the resume point past its end.
                                    inventory.durableContiguousChunks.coerceAtMost(chunks)
                                }
                            // Entries are identified by their index in the offer, and each missing
                            // one records the chunk size it will be sent with.
                            missing += SyncInventoryEntry(index, chunkSize, durablePrefix)
                            // Capped because the last chunk is short. In the 10,000-byte example,
                            // a prefix of 2 leaves 10,000 − 8,192 = 1,808 bytes needed, while a
                            // prefix of 3 gives 12,288 capped to 10,000 and needs 0.
                            val received =
                                Math.multiplyExact(durablePrefix.toLong(), chunkSize.toLong()).coerceAtMost(entry.size)
                            bytesNeeded = Math.addExact(bytesNeeded, Math.subtractExact(entry.size, received))
                        }
                    }
                    // The progress baseline for this offer; chunk progress is measured against it.
                    transferTotalBytes = bytesNeeded
                    receivedBytes = 0L
                    // bytesNeeded counts only the bytes still to be fetched, not the full profile
                    // size.
                    progress.publish(ClientProgressEvent.OfferReceived(offer.packageCount, bytesNeeded))
                    submit(ClientEvent.OfferReady(command.operation, command.segment.offerId, offer, missing))
                }
            }
        } catch (invalid: InvalidArtifactException) {
            // A bad artifact is reported with its own error code rather than as a generic failure.
            submit(
                ClientEvent.EffectFailed(
                    command.operation,
                    ProtocolFailure(ProtocolErrorCode.ARTIFACT_INVALID, invalid.message ?: "Artifact is invalid for its offered kind"),
                ),
            )
        } catch (throwable: Throwable) {
            // Pins taken for earlier entries before a failure stay in the pin map until they are
            // replaced or close releases them.
            submit(ClientEvent.EffectFailed(command.operation, throwable.protocolFailure()))
        }
    }

    // The ClientState parameter is not used here; the transfer descriptor travels with the
    // command.
    private fun writeChunk(command: ClientCommand.WriteChunk, state: ClientState) {
        val descriptor = command.transfer
        try {
            // The session opens lazily on the first chunk for an entry, starting from the
            // descriptor's startChunk.
            val effect = transfers.getOrPut(descriptor.entryIndex) {
                openTransfer(descriptor.entryIndex, descriptor.entry, descriptor.chunkSize, descriptor.startChunk)
            }
            // An entry the cache already holds has no session, so the write is skipped, yet
            // progress and acknowledgement still follow.
            effect.session?.writeChunk(Math.toIntExact(command.chunk.chunkIndex), command.chunk.data.toByteArray())

            // Byte progress advances only for a chunk new to this session, so a
            // re-acknowledged chunk (reordering, loss, retransmit) never
            // double-counts.
            val sessionChunkIndex = Math.toIntExact(
                Math.subtractExact(command.chunk.chunkIndex, descriptor.startChunk),
            )
            val wasNew = !effect.sessionReceived[sessionChunkIndex]
            effect.sessionReceived.set(sessionChunkIndex)
            if (wasNew) {
                // Uses the payload length actually received, capped at the planned total.
                receivedBytes = Math.addExact(receivedBytes, command.chunk.data.size.toLong())
                    .coerceAtMost(transferTotalBytes)
                progress.publish(ClientProgressEvent.TransferProgress(receivedBytes, transferTotalBytes))
            }

            submit(ClientEvent.ChunkStored(command.operation, acknowledgement(command, effect)))
        } catch (throwable: Throwable) {
            submit(ClientEvent.EffectFailed(command.operation, throwable.protocolFailure()))
        }
    }

    private fun commit(command: ClientCommand.CommitBlob, state: ClientState) {
        // The descriptor comes from the state's plan at the cursor, not from the command; a cursor
        // past the plan is a STATE_VIOLATION.
        val descriptor = state.plan.getOrNull(state.planCursor)
        if (descriptor == null) {
            submit(
                ClientEvent.EffectFailed(
                    command.operation,
                    ProtocolFailure(
                        ProtocolErrorCode.STATE_VIOLATION,
                        "Commit has no plan descriptor",
                    ),
                ),
            )
            return
        }
        // Derived from the command's entry and used as the key for pin bookkeeping.
        val digest = Sha256(command.entry.digest.hex())
        // Removed before the try, so whatever happens below, the entry's transfer is never reused
        // by a later commit.
        var transfer = transfers.remove(descriptor.entryIndex)
        try {
            // A fresh upload (startChunk 0) that never received a chunk has no transfer here and
            // ends as CORRUPT below.
            if (transfer == null && descriptor.startChunk > 0) {
                // No session is open for a resumed upload, so reopen the
                // transfer from the cache's on-disk state.
                transfer = openTransfer(
                    descriptor.entryIndex,
                    command.entry,
                    descriptor.chunkSize,
                    descriptor.startChunk,
                )
            }
            val status = when {
                transfer?.alreadyPresent == true -> {
                    // The digest object is already in the cache; it only counts
                    // as present once it is verified (and pinned where required).
                    if (ensurePresent(command.entry, state.offer)) {
                        SyncCommitStatus.PRESENT
                    } else {
                        SyncCommitStatus.CORRUPT
                    }
                }

                // No session and not already present, so nothing was written.
                transfer?.session == null -> SyncCommitStatus.CORRUPT
                // An incomplete session is closed, and its blob is reported as CORRUPT rather than
                // as a failure.
                !transfer.session.complete() -> {
                    transfer.session.close()
                    SyncCommitStatus.CORRUPT
                }

                else -> {
                    // Pin-backed kinds are committed and pinned in one call, with the new pin
                    // replacing and closing any earlier pin for the digest.
                    val disposition = if (pinnedKind(command.entry.kind)) {
                        val pinned = transfer.session.commitAndPin(validator(command.entry, state.offer))
                        pins.put(digest, pinned.pin)?.close()
                        pinned.publication.disposition
                    } else {
                        transfer.session.commitWithDisposition(validator(command.entry, state.offer)).disposition
                    }
                    // EXISTING means an identical object was already published, which is reported
                    // as PRESENT.
                    if (disposition == CachePublicationDisposition.EXISTING) {
                        SyncCommitStatus.PRESENT
                    } else {
                        SyncCommitStatus.COMMITTED
                    }
                }
            }
            var result = ClientCommitResult(status)
            // For a blob just committed with commitAndPin, the pin map already holds the digest,
            // so ensurePin returns true at once. The check matters for the already-present path
            // and for the non-pinned commit branch.
            if (
                status in setOf(SyncCommitStatus.COMMITTED, SyncCommitStatus.PRESENT) &&
                pinnedKind(command.entry.kind) && !ensurePin(command.entry, state.offer)
            ) {
                result = ClientCommitResult(
                    SyncCommitStatus.CORRUPT,
                    "Client slice could not be pinned after commit",
                )
            }
            submit(ClientEvent.BlobCommitted(command.operation, result))
        } catch (_: DigestMismatchException) {
            // A digest mismatch is a per-blob CORRUPT outcome, not an effect failure.
            submit(ClientEvent.BlobCommitted(command.operation, ClientCommitResult(SyncCommitStatus.CORRUPT)))
        } catch (invalid: InvalidArtifactException) {
            // The payload is not a valid artifact of its offered kind; report
            // the dedicated status with the diagnostic.
            submit(
                ClientEvent.BlobCommitted(
                    command.operation,
                    ClientCommitResult(SyncCommitStatus.INVALID_ARTIFACT, invalid.message),
                ),
            )
        } catch (throwable: Throwable) {
            // Release any open session before reporting the failure.
            runCatching { transfer?.session?.close() }
            submit(ClientEvent.EffectFailed(command.operation, throwable.protocolFailure()))
        }
    }

    // As with trust, only a synchronous throw from await reaches the catch; asynchronous failures
    // become a rejected barrier result.
    private fun awaitActivation(command: ClientCommand.ActivateProfile) {
        try {
            activationBarrier.await(command.offer).whenComplete { permission, error ->
                if (error != null) {
                    submit(
                        ClientEvent.ActivationBarrierResolved(
                            command.operation,
                            accepted = false,
                            diagnostic = "Activation barrier failed: " +
                                (error.message ?: error.javaClass.simpleName),
                        ),
                    )
                    return@whenComplete
                }
                // Only an explicit allow opens the barrier. A null grant is not
                // an implicit continue, so it blocks with a named diagnostic.
                when (val decided = permission) {
                    is ActivationPermission.Allowed ->
                        submit(
                            ClientEvent.ActivationBarrierResolved(command.operation, accepted = true),
                        )
                    is ActivationPermission.Blocked ->
                        submit(
                            ClientEvent.ActivationBarrierResolved(
                                command.operation,
                                accepted = false,
                                diagnostic = decided.diagnostic.take(512),
                            ),
                        )
                    else ->
                        submit(
                            ClientEvent.ActivationBarrierResolved(
                                command.operation,
                                accepted = false,
                                diagnostic = "Activation barrier returned no decision",
                            ),
                        )
                }
            }
        } catch (throwable: Throwable) {
            submit(ClientEvent.EffectFailed(command.operation, throwable.protocolFailure()))
        }
    }

    // Leases gathered in the loop belong to this method until ownershipTransferred is set just
    // before activate. From then on they are the activator's, whatever activate returns or throws.
    private fun mount(command: ClientCommand.MountProfile, state: ClientState) {
        val cachedSlices = mutableListOf<CachedSlice>()
        val packs = mutableListOf<CachedPack>()
        val libraries = mutableListOf<CachedLibrary>()
        var delta: CachedDelta? = null
        var ownershipTransferred = false
        // Stamped before any pin is revalidated, so the measured mount time includes validation.
        mountTiming?.stampMountBegin(mountTimingClock())
        try {
            // Blobs that are not pin-backed (RELEASE) are skipped here.
            for (entry in command.offer.entries) {
                // The pinnedKind filter guarantees that the RELEASE branch below is never reached.
                if (!pinnedKind(entry.kind)) continue
                val digest = Sha256(entry.digest.hex())
                // Every pin is revalidated at mount; an earlier pin for the same
                // digest is replaced rather than reused.
                when (val pinned = cache.validatedPin(digest, entry.size, validator(entry, command.offer))) {
                    is ValidatedPinResult.Valid -> {
                        // The planning pin for this digest is closed because the freshly validated
                        // pin becomes the lease handed to the activator.
                        pins.remove(digest)?.close()
                        when (entry.kind) {
                            // Client slices and assets require a packageIndex; a null index throws
                            // IllegalStateException and ends in a failed activation.
                            SyncBlobKind.CLIENT_SLICE -> cachedSlices += CachedSlice(
                                identity = command.offer.packages[checkNotNull(entry.packageIndex)],
                                slicePath = pinned.pin.path,
                                digest = digest,
                                cacheLease = pinned.pin,
                                sizeBytes = entry.size,
                            )
                            SyncBlobKind.ASSET -> packs += CachedPack(
                                identity = command.offer.packages[checkNotNull(entry.packageIndex)],
                                path = pinned.pin.path,
                                digest = digest,
                                cacheLease = pinned.pin,
                                sizeBytes = entry.size,
                            )
                            // Only one registry delta is held; it is passed to CachedContent with
                            // the packs and libraries.
                            SyncBlobKind.REGISTRY_DELTA -> delta = CachedDelta(
                                path = pinned.pin.path,
                                digest = digest,
                                cacheLease = pinned.pin,
                            )
                            SyncBlobKind.LIBRARY -> libraries += CachedLibrary(
                                path = pinned.pin.path,
                                digest = digest,
                                cacheLease = pinned.pin,
                                sizeBytes = entry.size,
                            )
                            SyncBlobKind.RELEASE -> throw IllegalStateException("RELEASE is never pinned")
                        }
                    }
                    is ValidatedPinResult.InvalidArtifact ->
                        throw InvalidArtifactException(pinned.diagnostic)
                    is ValidatedPinResult.Missing ->
                        throw ProtocolException(
                            ProtocolErrorCode.CACHE_IO,
                            "Blob ${entry.digest.hex().take(12)} vanished before activation",
                        )
                }
            }
            val content = CachedContent(delta, packs, libraries)
            progress.publish(ClientProgressEvent.Activating(command.offer.profileId))
            ownershipTransferred = true
            // A throw from activate after this point still takes the catch branches, but the
            // leases are no longer closed there.
            when (val active = activator.activate(command.offer, cachedSlices, content)) {
                is ActivationOutcome.Active -> {
                    mountedProfile = true
                    progress.publish(ClientProgressEvent.ProfileActive(active.extensionCount))
                    // mountedProfile is set only on Active; a Failed outcome leaves it unchanged.
                    submit(ClientEvent.ActivationResolved(command.operation, success = true))
                }
                is ActivationOutcome.Failed -> {
                    submit(
                        ClientEvent.ActivationResolved(
                            command.operation,
                            success = false,
                            diagnostic = active.diagnostic.take(512),
                        ),
                    )
                }
            }
        } catch (failure: VirtualMachineError) {
            // Until the activator has been handed the leases, this method owns them.
            if (!ownershipTransferred) {
                try {
                    CachedContent(delta, packs, libraries).closeLeases()
                    closeSlices(cachedSlices)
                } catch (cleanupFailure: Throwable) {
                    // addSuppressed refuses to suppress an exception into itself, and the call
                    // itself is guarded because it can fail under the same error.
                    if (cleanupFailure !== failure) {
                        try {
                            failure.addSuppressed(cleanupFailure)
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
            throw failure
        } catch (throwable: Throwable) {
            // Every other failure, including cache and artifact errors from the loop, is reported
            // as a failed activation rather than an EffectFailed.
            if (!ownershipTransferred) {
                CachedContent(delta, packs, libraries).closeLeases()
                closeSlices(cachedSlices)
            }
            submit(
                ClientEvent.ActivationResolved(
                    command.operation,
                    success = false,
                    diagnostic = (throwable.message ?: throwable.javaClass.simpleName)
                        .take(512),
                ),
            )
        }
    }

    private fun deactivate(command: ClientCommand.DeactivateProfile) {
        try {
            // If deactivation throws, mountedProfile stays true, so a later non-ACTIVE Complete
            // attempts it again.
            activator.deactivate()
            mountedProfile = false
            progress.publish(ClientProgressEvent.ProfileDeactivated)
            submit(ClientEvent.DeactivationResolved(command.operation, success = true))
        } catch (throwable: Throwable) {
            submit(
                ClientEvent.DeactivationResolved(
                    command.operation,
                    success = false,
                    diagnostic = "Profile deactivation became uncertain: " +
                        (throwable.message ?: throwable.javaClass.simpleName),
                ),
            )
        }
    }

    private fun arm(token: DeadlineToken) {
        // Cancels first, so arming a purpose that has no delay below still clears its old timer
        // and schedules nothing.
        timers.remove(token.purpose)?.cancel(false)
        val delay = when (token.purpose) {
            DeadlinePurpose.STEP -> stepDeadlineMillis
            DeadlinePurpose.KEEPALIVE -> KEEPALIVE_MILLIS
            else -> return
        }
        // The future stays in the map after it fires, until it is re-armed, cancelled or cleared
        // by close. The token is passed back so the state machine can match the expiry to the
        // deadline it armed.
        timers[token.purpose] = deadlines.schedule({
            submit(ClientEvent.TimerFired(token))
        }, delay, TimeUnit.MILLISECONDS)
    }

    // The order matters. A non-pinned kind is inventoried directly. A digest already pinned counts
    // as COMPLETE without a new check. Otherwise a validated pin is tried, and the raw inventory
    // is consulted only when validation finds nothing.
    private fun inventoryAndPin(
        entry: SyncBlobEntry,
        offer: SyncProfileOffer,
    ): CacheInventory {
        val digest = Sha256(entry.digest.hex())
        // A blob that is not pin-backed (such as RELEASE) is inventoried straight
        // from the cache and never counted as already pinned.
        if (!pinnedKind(entry.kind)) {
            return cache.inventory(digest, entry.size)
        }
        if (pins.containsKey(digest)) {
            // An empty BitSet is enough because a COMPLETE entry is never turned into a transfer
            // plan.
            return CacheInventory(CacheInventoryState.COMPLETE, BitSet())
        }
        when (val pinned = cache.validatedPin(digest, entry.size, validator(entry, offer))) {
            is ValidatedPinResult.Valid -> {
                pins[digest] = pinned.pin
                return CacheInventory(CacheInventoryState.COMPLETE, BitSet())
            }
            is ValidatedPinResult.InvalidArtifact ->
                throw InvalidArtifactException(pinned.diagnostic)
            is ValidatedPinResult.Missing -> Unit
        }
        // Reached only on Missing, so this is the cache's own view of partial or absent bytes.
        val raw = cache.inventory(digest, entry.size)
        return if (raw.state == CacheInventoryState.COMPLETE) {
            // A complete object that could not be pinned is planned as missing.
            CacheInventory(CacheInventoryState.MISSING, BitSet())
        } else {
            raw
        }
    }

    // cache.begin is given no start chunk; startChunk is only recorded so writeChunk can number
    // chunks from it.
    private fun openTransfer(
        entryIndex: Int,
        entry: SyncBlobEntry,
        chunkSize: Int,
        startChunk: Long,
    ): TransferEffect {
        // Chunk-count arithmetic is needed by both the normal transfer and the
        // already-present case.
        val totalChunks = Math.toIntExact(Math.addExact(entry.size, chunkSize - 1L) / chunkSize)
        return try {
            TransferEffect(
                entryIndex = entryIndex,
                session = cache.begin(
                    Sha256(entry.digest.hex()),
                    entry.size,
                    chunkSize,
                ),
                alreadyPresent = false,
                firstChunk = startChunk,
                totalChunks = totalChunks,
            )
        } catch (_: CacheObjectAlreadyCompleteException) {
            // An object the cache already completed gets a transfer with no session, which commit
            // treats as already present.
            TransferEffect(entryIndex, null, true, startChunk, totalChunks)
        }
    }

    // An existing pin short-circuits without revalidation. Missing gives false, while an invalid
    // artifact throws to the caller.
    private fun ensurePin(entry: SyncBlobEntry, offer: SyncProfileOffer): Boolean {
        val digest = Sha256(entry.digest.hex())
        if (pins.containsKey(digest)) return true
        return when (val pinned = cache.validatedPin(digest, entry.size, validator(entry, offer))) {
            is ValidatedPinResult.Valid -> {
                pins[digest] = pinned.pin
                true
            }
            is ValidatedPinResult.InvalidArtifact ->
                throw InvalidArtifactException(pinned.diagnostic)
            is ValidatedPinResult.Missing -> false
        }
    }

    /**
     * Whether a committed blob's bytes are in place. A pin-backed blob must hold
     * a valid pin ([ensurePin]); any other blob only needs a verified cache
     * object.
     */
    private fun ensurePresent(entry: SyncBlobEntry, offer: SyncProfileOffer): Boolean =
        if (pinnedKind(entry.kind)) {
            ensurePin(entry, offer)
        } else {
            cache.verifiedObject(Sha256(entry.digest.hex()), entry.size) != null
        }

    private fun closeSlices(slices: List<CachedSlice>) {
        // Slices are released newest first, and each close is isolated so that one failure does
        // not skip the rest; a slice without a lease is passed over.
        for (index in slices.indices.reversed()) {
            runCatching { slices[index].cacheLease?.close() }
        }
    }

    // Idempotent. It neither deactivates a mounted profile nor submits events.
    override fun close() {
        if (closed) return
        closed = true
        // Timers are cancelled first so no new TimerFired is scheduled while sessions and pins are
        // released.
        timers.values.forEach { it.cancel(false) }
        timers.clear()
        transfers.values.forEach { runCatching { it.session?.close() } }
        transfers.clear()
        // Pins are released newest first, following the insertion order the map keeps.
        pins.values.reversed().forEach { runCatching { it.close() } }
        pins.clear()
    }

    companion object {
        /**
         * The KEEPALIVE delay is 10,000 ms, or 10 seconds; STEP uses the constructor's
         * stepDeadlineMillis.
         */
        private const val KEEPALIVE_MILLIS = 10_000L
    }
}
