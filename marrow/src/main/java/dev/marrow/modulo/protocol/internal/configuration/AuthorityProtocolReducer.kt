/*
 * Drives the authority side of a configuration-time profile sync as a pure reducer: each call
 * takes the current AuthorityState and one AuthorityEvent and returns a new state plus
 * AuthorityCommand values for a caller to execute, and no I/O happens here. The flow runs from a
 * trust challenge to a trust decision, then to the hello exchange that fixes frame size and
 * transfer window, then to the segmented profile offer and the client inventory. That inventory
 * produces a plan of blobs, which are opened, read in chunks, sent inside a shared window,
 * acknowledged and committed one at a time, and activation ends the sync. Every outbound frame is
 * allocated from the transaction, which threads sequence numbers, so commands must list Send in
 * allocation order. Any thrown error becomes a failure, and once the transaction has a terminal
 * value all later events are ignored.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.BlobAcknowledgement
import dev.marrow.modulo.protocol.client.BlobChunk
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.ClientPayloadCodec
import dev.marrow.modulo.protocol.client.ProfileOfferSegment
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SyncActivate
import dev.marrow.modulo.protocol.client.SyncActivationStatus
import dev.marrow.modulo.protocol.client.SyncBlobCommit
import dev.marrow.modulo.protocol.client.SyncCommitStatus
import dev.marrow.modulo.protocol.client.SyncError
import dev.marrow.modulo.protocol.client.SyncInventoryEntry
import dev.marrow.modulo.protocol.client.SyncPlan
import dev.marrow.modulo.protocol.client.SyncPlanEntry
import dev.marrow.modulo.protocol.client.TrustChoice
import dev.marrow.modulo.protocol.state.ConnectionEvent
import dev.marrow.modulo.protocol.state.ConnectionState
import dev.marrow.modulo.protocol.transfer.BlobSendWindowState
import java.util.UUID
import kotlin.math.min

internal object AuthorityProtocolReducer {
    /**
     * Period for the self-rearming KEEPALIVE deadline; unlike the other deadlines it is not taken
     * from setup.
     */
    private const val KEEPALIVE_MILLIS: Long = 10_000L
    /**
     * Used only by fail, together with the error code's name length, to size the room left for the
     * diagnostic text.
     */
    private const val ERROR_PAYLOAD_STRUCTURAL_BYTES = 1 + 4

    /**
     * Entry point for all events. Exceptions from codecs, the connection machine, exact-math
     * overflow or the check() calls in this object are caught and routed into fail. A terminal
     * transaction short-circuits so that late events cannot emit more frames.
     */
    fun reduce(state: AuthorityState, event: AuthorityEvent): Reduction<AuthorityState, AuthorityCommand> =
        try {
            // Terminal is set by activation, close or fail, so this covers success and failure
            // alike.
            if (state.transaction.terminal != null) {
                Reduction(state)
            } else {
                reduceOpen(state, event)
            }
        } catch (throwable: Throwable) {
            // fail itself is a no-op when the transaction refuses a second failure, so an
            // exception here cannot produce a duplicate ERROR frame.
            fail(state, throwable.protocolFailure())
        }

    private fun reduceOpen(
        state: AuthorityState,
        event: AuthorityEvent,
    ): Reduction<AuthorityState, AuthorityCommand> =
        when (event) {
            // Begin is expected once, before any inbound frame, since it allocates the challenge
            // frame and arms the handshake deadlines.
            AuthorityEvent.Begin -> begin(state)
            is AuthorityEvent.Inbound -> inbound(state, event)
            is AuthorityEvent.BlobOpened -> blobOpened(state, event)
            is AuthorityEvent.BlobChunkRead -> blobChunkRead(state, event)
            is AuthorityEvent.TimerFired -> timer(state, event)
            is AuthorityEvent.Failed -> fail(state, event.failure)
            // Raised when the outer configuration phase ends; this reducer treats that as fatal
            // unless activation already happened.
            AuthorityEvent.ConfigurationFinishing -> finishWithoutModulo(state)
            // The peer is already gone, so only Complete(CLOSED) is emitted and no ERROR frame or
            // Disconnect is produced.
            AuthorityEvent.Disconnected ->
                Reduction(
                    state.copy(transaction = state.transaction.close()),
                    listOf(AuthorityCommand.Complete(ConfigurationTerminal.CLOSED)),
                )
            is AuthorityEvent.EffectFailed -> {
                // Effect failures are matched by operation id, because a read or open may fail
                // after its transfer was dropped, for example after a corrupt retry. Such failures
                // are stale and ignored.
                val ownsOpen = state.pendingOpens.containsKey(event.operation)
                val ownsRead =
                    ownsOpen || state.transfers.any { transfer ->
                        transfer.readOperations.containsKey(event.operation)
                    }
                // Only an operation still tracked in pendingOpens or in some transfer's
                // readOperations is fatal.
                if (ownsOpen || ownsRead) fail(state, event.failure) else Reduction(state)
            }
        }

    /**
     * Allocates the challenge frame before advancing the machine, so the challenge takes the first
     * outbound sequence number. The returned state keeps challengeFrame alongside the transaction.
     */
    private fun begin(state: AuthorityState): Reduction<AuthorityState, AuthorityCommand> {
        val (sending, challenge) =
            state.transaction.allocateOutbound(
                ClientMessageType.TRUST_CHALLENGE,
                ClientPayloadCodec.encodeTrustChallenge(state.challenge),
            )
        // The machine moves straight to the trust-wait state; the client's decision is validated
        // against that state in inbound.
        val trusting = sending.advance(ConnectionEvent.TRUST_RECEIVED)
        // Four independent deadlines are armed, and each arm returns a token that timer later
        // checks with isCurrent. The grace, trust and resend periods come from setup, and
        // keepalive uses the fixed constant.
        val (withGrace, grace) = trusting.arm(DeadlinePurpose.HANDSHAKE_GRACE)
        val (withTrust, trust) = withGrace.arm(DeadlinePurpose.TRUST)
        val (withRetry, retry) = withTrust.arm(DeadlinePurpose.CHALLENGE_RESEND)
        val (armed, keepalive) = withRetry.arm(DeadlinePurpose.KEEPALIVE)
        return Reduction(
            state.copy(
                transaction = armed,
                challengeFrame = challenge,
            ),
            listOf(
                AuthorityCommand.SendInitialChallenge(challenge),
                AuthorityCommand.ArmDeadline(grace, state.setup.handshakeGraceMillis),
                AuthorityCommand.ArmDeadline(trust, state.setup.trustDeadlineMillis),
                AuthorityCommand.ArmDeadline(retry, state.setup.challengeResendMillis),
                AuthorityCommand.ArmDeadline(keepalive, KEEPALIVE_MILLIS),
            ),
        )
    }

    /**
     * Every inbound frame passes the sequence check in consumeInbound and the message-type check
     * in validateInbound before it is dispatched, so the handlers below can assume the frame is in
     * order and legal for the current state.
     */
    private fun inbound(
        state: AuthorityState,
        event: AuthorityEvent.Inbound,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val transaction = state.transaction.consumeInbound(event.frame)
        transaction.machine.validateInbound(event.frame.messageType)
        // sawModuloFrame flips on the first frame of any type. It stops challenge resends and
        // switches refuse from install guidance to sync-failed guidance.
        val current = state.copy(transaction = transaction, sawModuloFrame = true)
        return when (event.frame.messageType) {
            ClientMessageType.TRUST_DECISION -> trustDecision(current, event.frame)
            ClientMessageType.HELLO_RESPONSE -> helloResponse(current, event.frame)
            ClientMessageType.PROFILE_INVENTORY -> inventory(current, event.frame)
            ClientMessageType.BLOB_ACK -> blobAcknowledgement(current, event.frame)
            ClientMessageType.BLOB_COMMIT_RESULT -> commitResult(current, event.frame)
            ClientMessageType.ACTIVATE_RESULT -> activationResult(current, event.frame)
            // Keepalives need no reply; they only consume a sequence number, which already
            // happened above.
            ClientMessageType.KEEPALIVE -> Reduction(current)
            // A client ERROR or CANCEL still makes this side send its own ERROR and Disconnect
            // through fail, under STATE_VIOLATION.
            ClientMessageType.ERROR,
            ClientMessageType.CANCEL ->
                fail(
                    current,
                    ProtocolFailure(
                        ProtocolErrorCode.STATE_VIOLATION,
                        "Client ended the configuration session",
                    ),
                )
            else ->
                throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Unexpected ${event.frame.messageType} from a configuring client",
                )
        }
    }

    /**
     * The decision must echo both the session id and the server nonce from setup; any mismatch
     * throws and ends the session through reduce.
     */
    private fun trustDecision(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val decision = ClientPayloadCodec.decodeTrustDecision(frame.payload)
        if (decision.sessionId != state.setup.sessionId || decision.serverNonce != state.setup.serverNonce) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Trust decision does not match challenge")
        }
        // A REJECT goes through refuse, so the code is TRUST_REJECTED. Because a frame has been
        // seen, the disconnect text is the sync-failed guidance with reason "client declined
        // trust".
        if (decision.choice == TrustChoice.REJECT) {
            return refuse(state, "Client declined trust", "client declined trust")
        }
        // Acceptance advances the machine and sends the hello request, with a fresh STEP deadline
        // bounding the wait for HELLO_RESPONSE.
        val trusted = state.transaction.advance(ConnectionEvent.TRUST_RESOLVED)
        val (helloSending, hello) =
            trusted.allocateOutbound(
                ClientMessageType.HELLO_REQUEST,
                ClientPayloadCodec.encodeHelloRequest(state.setup.helloRequest),
            )
        val (armed, timeout) = helloSending.arm(DeadlinePurpose.STEP)
        return Reduction(
            state.copy(transaction = armed),
            listOf(
                AuthorityCommand.Send(hello),
                AuthorityCommand.ArmDeadline(timeout, state.setup.stepDeadlineMillis),
            ),
        )
    }

    /**
     * Fixes the negotiated limits on the transaction before building offer frames, so segment
     * sizing and every later frame use the agreed maximum frame size and window.
     */
    private fun helloResponse(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val response = ClientPayloadCodec.decodeHelloResponse(frame.payload)
        val negotiated = ClientPayloadCodec.negotiateHello(state.setup.helloRequest, response)
        var transaction = state.transaction
            .copy(
                maximumFrameBytes = negotiated.maximumFrameBytes,
                maximumTransferWindow = negotiated.maximumTransferWindow,
            )
            .advance(ConnectionEvent.HELLO_COMPLETE)
        // The whole encoded offer is hashed once, and every segment carries the same total length
        // and digest so the client can check the reassembled bytes.
        val offerBytes = ProfileSyncCodec.encodeOffer(state.setup.offer).ownedBytes()
        val segmentData = ClientFrameContract.profileSegmentDataBytes(negotiated.maximumFrameBytes)
        // Ceiling division with a floor of one. A 2,500-byte offer with 1,000 data bytes per
        // segment gives (2500 + 999) / 1000 = 3 segments covering [0,1000), [1000,2000) and
        // [2000,2500). An empty offer still yields one empty segment.
        val totalSegments = ((offerBytes.size + segmentData - 1) / segmentData).coerceAtLeast(1)
        // The segment count has to fit the 16-bit field named in the message, so at most 65,535
        // segments are allowed.
        if (totalSegments > 0xffff) {
            throw ProtocolException(ProtocolErrorCode.FRAME_TOO_LARGE, "Profile offer needs more than u16 segments")
        }
        val digest = Digest.sha256(offerBytes)
        val commands = ArrayList<AuthorityCommand>(totalSegments + 1)
        for (index in 0 until totalSegments) {
            // Because totalSegments is capped above, index * segmentData stays within the offer
            // length plus one segment.
            val start = index * segmentData
            val end = min(offerBytes.size, start + segmentData)
            val segment =
                ProfileOfferSegment(
                    offerId = state.setup.offerId,
                    segmentIndex = index,
                    segmentCount = totalSegments,
                    totalLogicalLength = offerBytes.size,
                    logicalDigest = digest,
                    bytes = Binary.takeOwnership(offerBytes.copyOfRange(start, end)),
                )
            val payload =
                ClientPayloadCodec.encodeProfileOfferSegment(
                    segment,
                    ClientFrameContract.maximumPayloadBytes(negotiated.maximumFrameBytes),
                )
            // Frames are allocated in segment order and the transaction is threaded through the
            // loop, so segment sequence numbers rise with segmentIndex and match the Send order.
            val (sent, offerFrame) = transaction.allocateOutbound(ClientMessageType.PROFILE_OFFER, payload)
            transaction = sent
            commands += AuthorityCommand.Send(offerFrame)
        }
        // A single STEP deadline covers the whole batch and waits for the client's inventory.
        val (armed, timeout) = transaction.arm(DeadlinePurpose.STEP)
        commands += AuthorityCommand.ArmDeadline(timeout, state.setup.stepDeadlineMillis)
        return Reduction(state.copy(transaction = armed), commands)
    }

    /**
     * Validates the client's inventory against the offer, then turns it into a plan ordered by
     * entry index that resumes each blob after its durably stored prefix.
     */
    private fun inventory(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val report = ProfileSyncCodec.decodeInventory(frame.payload)
        // Chunk size is derived from the negotiated frame size, and the client must report exactly
        // that size for every missing entry.
        val expectedChunkSize = ClientFrameContract.blobChunkDataBytes(state.transaction.maximumFrameBytes)
        val baselineIntegrityMismatch =
            report.missing.any { entry ->
                val offered = state.setup.offer.entries.getOrNull(entry.entryIndex) ?: return@any true
                // Ceiling chunk count: a 10,000-byte entry with 4,096-byte chunks gives (10000 +
                // 4095) / 4096 = 3. addExact throws on overflow, and reduce turns that into a
                // failure.
                val chunkCount =
                    Math.addExact(offered.size, expectedChunkSize - 1L) /
                        expectedChunkSize
                // durableContiguousChunks may equal chunkCount, meaning everything is stored, but
                // it may not exceed it.
                entry.chunkSize != expectedChunkSize || entry.durableContiguousChunks > chunkCount
            }
        if (baselineIntegrityMismatch) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Inventory does not match offer and negotiated chunk geometry",
            )
        }
        // Sorting fixes the plan order that planCursor, planIndexOf and openSuccessor all rely on.
        // startChunk is the first chunk the client lacks.
        val plan =
            report.missing
                .sortedBy(SyncInventoryEntry::entryIndex)
                .map { entry ->
                    SyncPlanEntry(
                        entryIndex = entry.entryIndex,
                        chunkSize = entry.chunkSize,
                        startChunk = entry.durableContiguousChunks,
                    )
                }
        // The plan frame is allocated after OFFER_VALIDATED, so it precedes any blob or activation
        // frame in sequence.
        val valid = state.transaction.advance(ConnectionEvent.OFFER_VALIDATED)
        val (planning, planFrame) =
            valid.allocateOutbound(
                ClientMessageType.PROFILE_PLAN,
                ProfileSyncCodec.encodePlan(SyncPlan(plan)),
            )
        // With nothing missing the sync is done at once. activate's frames are allocated after the
        // plan frame, so the plan Send is prepended to keep command order equal to sequence order.
        if (plan.isEmpty()) {
            val activated = activate(state.copy(transaction = planning, plan = plan))
            return activated.copy(
                commands = listOf(AuthorityCommand.Send(planFrame)) + activated.commands,
            )
        }
        // Only the first planned blob is opened here. pendingOpens is replaced, not merged, and
        // keyed by the operation id that BlobOpened will echo, with plan index 0.
        val (withOperation, operation) = planning.allocateOperation()
        val (armed, timeout) = withOperation.arm(DeadlinePurpose.STEP)
        val firstEntry = plan.first().entryIndex
        val entry = state.setup.offer.entries[firstEntry]
        return Reduction(
            state.copy(
                transaction = armed,
                plan = plan,
                pendingOpens =
                    mapOf(
                        operation to
                            PendingBlobOpen(operation, 0),
                    ),
            ),
            listOf(
                AuthorityCommand.Send(planFrame),
                AuthorityCommand.OpenBlob(operation, firstEntry, entry),
                AuthorityCommand.ArmDeadline(timeout, state.setup.stepDeadlineMillis),
            ),
        )
    }

    /**
     * Shared by the empty-plan path and the final commit. It advances past sync, asks the client
     * to activate the offer's fingerprint and waits on a STEP deadline for ACTIVATE_RESULT.
     */
    private fun activate(state: AuthorityState): Reduction<AuthorityState, AuthorityCommand> {
        val advanced = state.transaction.advance(ConnectionEvent.SYNC_COMPLETE)
        val (activating, frame) =
            advanced.allocateOutbound(
                ClientMessageType.ACTIVATE_PROFILE,
                ProfileSyncCodec.encodeActivate(SyncActivate(state.setup.offer.profileFingerprint)),
            )
        val (armed, timeout) = activating.arm(DeadlinePurpose.STEP)
        return Reduction(
            state.copy(transaction = armed),
            listOf(
                AuthorityCommand.Send(frame),
                AuthorityCommand.ArmDeadline(timeout, state.setup.stepDeadlineMillis),
            ),
        )
    }

    /**
     * Turns a completed open into an AuthorityTransfer and starts reading chunks. An operation not
     * in pendingOpens is a stale open, for example one superseded by failure handling, and is
     * ignored.
     */
    private fun blobOpened(
        state: AuthorityState,
        event: AuthorityEvent.BlobOpened,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val pending =
            state.pendingOpens[event.operation]
                ?: return Reduction(state)
        // An open that reports the blob unavailable ends the whole session; there is no skip or
        // retry.
        if (!event.available) {
            return fail(
                state,
                ProtocolFailure(
                    ProtocolErrorCode.BLOB_NOT_REGISTERED,
                    "Required profile blob is unavailable",
                ),
            )
        }
        val plan =
            state.plan.getOrNull(pending.planIndex)
                ?: throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob opened without a plan entry")
        val entry = state.setup.offer.entries[plan.entryIndex]
        val chunkSize = plan.chunkSize
        // Chunk count matches the inventory check, a ceiling division. toIntExact throws if the
        // count exceeds Int range, because chunk indices are Ints below.
        val chunkCount = Math.toIntExact(Math.addExact(entry.size, chunkSize - 1L) / chunkSize)
        // The retry flag applies only to the blob at planCursor. A successor opened at the same
        // time still resumes from its planned startChunk.
        val isCurrentAfterCorruptRetry =
            state.retriedCurrentBlob && pending.planIndex == state.planCursor
        // A blob reopened after a corrupt commit is resent from its first chunk.
        val startChunk = if (isCurrentAfterCorruptRetry) 0 else Math.toIntExact(plan.startChunk)
        val transfer =
            AuthorityTransfer(
                plan.entryIndex,
                entry,
                UUID(state.setup.offerId.mostSignificantBits, plan.entryIndex.toLong()),
                chunkSize,
                chunkCount,
                startChunk,
                BlobSendWindowState(
                    maximumWindow = state.transaction.maximumTransferWindow,
                    chunkCount = chunkCount,
                    startChunk = startChunk,
                ),
            )
        return requestChunks(
            state.copy(
                pendingOpens = state.pendingOpens - event.operation,
                transfers =
                    (state.transfers + transfer)
                        .sortedBy { candidate -> planIndexOf(state, candidate.entryIndex) },
            ),
        )
    }

    /**
     * Maps an entry index back to its plan position. check() throws IllegalStateException if the
     * entry is not planned, which reduce converts into a failure.
     */
    fun planIndexOf(state: AuthorityState, entryIndex: Int): Int =
        state.plan.indexOfFirst { candidate -> candidate.entryIndex == entryIndex }.also { index ->
            check(index >= 0) { "Transfer entry is not in the plan" }
        }

    /**
     * Issues ReadChunk commands until the shared window is full, then, if the blob at planCursor
     * is fully sent and acknowledged and no commit is outstanding, sends its BLOB_COMMIT and opens
     * the next planned blob. Called after every open, chunk read and acknowledgement.
     */
    private fun requestChunks(state: AuthorityState): Reduction<AuthorityState, AuthorityCommand> {
        var current = state
        check(current.transfers.isNotEmpty()) { "Chunk request without a transfer" }
        val commands = mutableListOf<AuthorityCommand>()
        // The in-flight count is summed across all transfers, counting unacknowledged chunks plus
        // reads not yet returned, so two open blobs share one window.
        var inFlight = current.transfers.sumOf { it.outstandingChunks + it.readOperations.size }
        for (transferIndex in current.transfers.indices) {
            var transfer = current.transfers[transferIndex]
            // Each read reserves window space straight away through inFlight, before the bytes
            // exist, so the window cannot be overcommitted while reads are pending.
            while (transfer.nextChunkToRead < transfer.chunkCount &&
                inFlight < current.transaction.maximumTransferWindow
            ) {
                val (withOperation, operation) = current.transaction.allocateOperation()
                val chunkIndex = transfer.nextChunkToRead
                // For a 10,000-byte entry with 4,096-byte chunks, chunk 2 starts at offset 8,192
                // and min(4096, 10000 - 8192) gives a length of 1,808. The last chunk is the only
                // short one.
                val chunkOffset = Math.multiplyExact(chunkIndex.toLong(), transfer.chunkSize.toLong())
                val requestedLength = min(transfer.chunkSize.toLong(), transfer.entry.size - chunkOffset).toInt()
                transfer =
                    transfer.copy(
                        nextChunkToRead = chunkIndex + 1,
                        readOperations = transfer.readOperations + (operation to chunkIndex),
                    )
                // State is rebuilt inside the loop so the next allocateOperation sees the updated
                // transaction and operation ids stay unique.
                current =
                    current.copy(
                        transaction = withOperation,
                        transfers = current.transfers.replaceAt(transferIndex, transfer),
                    )
                commands +=
                    AuthorityCommand.ReadChunk(
                        operation = operation,
                        transferId = transfer.transferId,
                        entryIndex = transfer.entryIndex,
                        entry = transfer.entry,
                        chunkIndex = chunkIndex,
                        offset = chunkOffset,
                        length = requestedLength,
                    )
                inFlight += 1
            }
        }
        // This is -1 when the cursor is past the plan or when the cursor's blob is still opening
        // and has no transfer yet.
        val activeTransfer =
            current.plan.getOrNull(current.planCursor)?.let { planned ->
                current.transfers.indexOfFirst { it.entryIndex == planned.entryIndex }
            } ?: -1
        // At most one BLOB_COMMIT is outstanding at a time, and commits go only in plan order,
        // matching the check in commitResult.
        if (
            activeTransfer >= 0 &&
            current.transfers.none(AuthorityTransfer::commitSent)
        ) {
            val active = current.transfers[activeTransfer]
            // Commit only when every chunk has been requested, every read has returned and the
            // client has acknowledged the whole window. Any chunk still in flight delays the
            // commit until a later acknowledgement calls back in here.
            if (active.nextChunkToRead == active.chunkCount &&
                active.readOperations.isEmpty() &&
                active.sendWindow.fullyAcknowledged &&
                !active.commitSent
            ) {
                val (committing, commit) =
                    current.transaction.allocateOutbound(
                        ClientMessageType.BLOB_COMMIT,
                        ProfileSyncCodec.encodeBlobCommit(
                            SyncBlobCommit(
                                entryIndex = active.entryIndex,
                                digest = active.entry.digest,
                            ),
                        ),
                    )
                current =
                    current.copy(
                        transaction = committing,
                        transfers =
                            current.transfers.replaceAt(
                                activeTransfer,
                                active.copy(commitSent = true),
                            ),
                    )
                // CloseBlob is emitted before the commit is sent because no further reads are
                // needed for this blob. The transfer itself stays in the list, marked commitSent,
                // until its result arrives.
                commands += AuthorityCommand.CloseBlob(active.entryIndex)
                commands += AuthorityCommand.Send(commit)
                // Opening the successor here overlaps its reads with the client's commit of the
                // current blob.
                openSuccessor(current)?.let { opening ->
                    current = opening.state
                    commands += opening.commands
                }
            }
        }
        return Reduction(current, commands)
    }

    // Keeps at most two blobs open or opening at a time.
    private fun openSuccessor(state: AuthorityState): Reduction<AuthorityState, AuthorityCommand>? {
        // Counts open and opening blobs together, so at most two plan entries are in progress at
        // once.
        if (state.transfers.size + state.pendingOpens.size >= 2) return null
        val activeOrReading =
            state.transfers.map { transfer -> planIndexOf(state, transfer.entryIndex) } +
                state.pendingOpens.values.map(PendingBlobOpen::planIndex)
        val highestActive = activeOrReading.maxOrNull()
        // The next entry is one past the highest plan position already in progress, or planCursor
        // when none is. With cursor 2 and the blob at position 2 open, position 3 is chosen. With
        // nothing in progress and cursor 2, (2 - 1) + 1 gives position 2.
        val nextPlanIndex = (highestActive ?: (state.planCursor - 1)) + 1
        if (nextPlanIndex >= state.plan.size) return null
        val nextEntryIndex = state.plan[nextPlanIndex].entryIndex
        val (opening, operation) = state.transaction.allocateOperation()
        return Reduction(
            state =
                state.copy(
                    transaction = opening,
                    pendingOpens = state.pendingOpens + (operation to PendingBlobOpen(operation, nextPlanIndex)),
                ),
            commands =
                listOf(AuthorityCommand.OpenBlob(operation, nextEntryIndex, state.setup.offer.entries[nextEntryIndex])),
        )
    }

    /**
     * Returns a modified copy so that earlier state values are never mutated in place.
     */
    private fun List<AuthorityTransfer>.replaceAt(
        index: Int,
        transfer: AuthorityTransfer,
    ): List<AuthorityTransfer> =
        toMutableList().also { transfers -> transfers[index] = transfer }

    /**
     * Forwards a finished chunk read as a BLOB_CHUNK frame, then tops the window back up. A read
     * whose operation is no longer tracked, such as one belonging to a transfer dropped after a
     * corrupt commit, is ignored.
     */
    private fun blobChunkRead(
        state: AuthorityState,
        event: AuthorityEvent.BlobChunkRead,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val transferIndex =
            state.transfers.indexOfFirst { transfer ->
                transfer.readOperations.containsKey(event.operation)
            }
        if (transferIndex < 0) return Reduction(state)
        val transfer = state.transfers[transferIndex]
        val chunkIndex = transfer.readOperations.getValue(event.operation)
        // Recomputes the offset and length exactly as requestChunks did for this chunk, so a short
        // or long read is treated as an I/O failure.
        val expectedOffset = Math.multiplyExact(chunkIndex.toLong(), transfer.chunkSize.toLong())
        val expectedLength = min(transfer.chunkSize.toLong(), transfer.entry.size - expectedOffset).toInt()
        if (event.bytes.size != expectedLength) {
            throw ProtocolException(
                ProtocolErrorCode.IO_FAILED,
                "Blob read did not return the requested chunk length",
            )
        }
        // The window must accept the chunk at the moment it is sent. A null result means the
        // window state disagrees with the read bookkeeping and the session fails.
        val reservedWindow =
            transfer.sendWindow.tryReserve(chunkIndex)
                ?: throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Completed blob read exceeds send window",
                )
        val updated =
            transfer.copy(
                sendWindow = reservedWindow,
                readOperations = transfer.readOperations - event.operation,
            )
        // The chunk frame is allocated before requestChunks runs, so it has an earlier sequence
        // than any commit frame that call may allocate. That is why its Send is prepended to the
        // returned commands.
        val (sending, chunkFrame) =
            state.transaction.allocateOutbound(
                ClientMessageType.BLOB_CHUNK,
                ClientPayloadCodec.encodeBlobChunk(
                    BlobChunk(
                        offerId = state.setup.offerId,
                        transferId = updated.transferId,
                        digest = updated.entry.digest,
                        totalSize = updated.entry.size,
                        chunkSize = updated.chunkSize,
                        chunkIndex = chunkIndex.toLong(),
                        data = event.bytes,
                    ),
                ),
            )
        val next =
            requestChunks(
                state.copy(
                    transaction = sending,
                    transfers = state.transfers.replaceAt(transferIndex, updated),
                ),
            )
        return next.copy(
            commands = listOf(AuthorityCommand.Send(chunkFrame)) + next.commands,
        )
    }

    /**
     * Applies a client acknowledgement to the matching transfer's send window and calls
     * requestChunks, which may refill the window or trigger the commit. An unknown transfer id is
     * a protocol violation, not a stale event.
     */
    private fun blobAcknowledgement(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val acknowledgement = ClientPayloadCodec.decodeBlobAcknowledgement(frame.payload)
        val transferIndex =
            state.transfers.indexOfFirst { transfer ->
                transfer.transferId == acknowledgement.transferId
            }
        if (transferIndex < 0) {
            throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "Acknowledgement outside an active transfer",
            )
        }
        val transfer = state.transfers[transferIndex]
        // The identity check repeats the transfer-id comparison and adds offer id and digest, so
        // an acknowledgement from another offer or for other content is rejected.
        validateAcknowledgementIdentity(state, transfer, acknowledgement)
        val adjustedWindow =
            transfer.sendWindow.acknowledge(
                contiguousCount = acknowledgement.contiguousChunkCount,
                selectiveBitmap = acknowledgement.selectiveBitmap.toByteArray(),
            )
        val updatedState =
            state.copy(
                transfers = state.transfers.replaceAt(
                    transferIndex,
                    transfer.copy(sendWindow = adjustedWindow),
                ),
            )
        return requestChunks(updatedState)
    }

    private fun validateAcknowledgementIdentity(
        state: AuthorityState,
        transfer: AuthorityTransfer,
        acknowledgement: BlobAcknowledgement,
    ) {
        if (acknowledgement.offerId != state.setup.offerId ||
            acknowledgement.transferId != transfer.transferId ||
            acknowledgement.digest != transfer.entry.digest
        ) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Acknowledgement does not match transfer")
        }
    }

    /**
     * Ensures a commit result refers to a transfer still held and whose BLOB_COMMIT was actually
     * sent; otherwise it throws STATE_VIOLATION.
     */
    private fun requireCommittedTransfer(state: AuthorityState, entryIndex: Int) {
        val transfer =
            state.transfers.firstOrNull { candidate -> candidate.entryIndex == entryIndex }
                ?: throw ProtocolException(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Commit result outside an active transfer",
                )
        if (!transfer.commitSent) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Commit result arrived before BLOB_COMMIT")
        }
    }

    /**
     * Handles the client's verdict on the blob at planCursor. Results must arrive in plan order,
     * because requestChunks only ever commits the cursor's blob.
     */
    private fun commitResult(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val result = ProfileSyncCodec.decodeBlobCommitResult(frame.payload)
        val expectedIndex =
            state.plan.getOrNull(state.planCursor)?.entryIndex
                ?: throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Commit result outside plan")
        if (result.entryIndex != expectedIndex) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Unexpected commit result")
        }
        requireCommittedTransfer(state, expectedIndex)
        return when (result.status) {
            // PRESENT is treated like COMMITTED: the client has the blob either way, so the plan
            // advances.
            SyncCommitStatus.COMMITTED,
            SyncCommitStatus.PRESENT,
            -> {
                // The retry flag is cleared so the next blob gets its own single corrupt retry.
                val planIndex = state.planCursor + 1
                val remainingTransfers = state.transfers.filterNot { transfer -> transfer.entryIndex == expectedIndex }
                val advanced =
                    state.copy(
                        planCursor = planIndex,
                        retriedCurrentBlob = false,
                        transfers = remainingTransfers,
                    )
                // Branch order matters. The last entry goes to activation. An already open
                // successor is pumped through requestChunks, which may also commit it. A successor
                // still opening waits for its BlobOpened. Only when nothing is in progress is a
                // new open issued, and a null there throws.
                when {
                    planIndex == advanced.plan.size -> activate(advanced)
                    remainingTransfers.isNotEmpty() -> requestChunks(advanced)
                    advanced.pendingOpens.isNotEmpty() -> Reduction(advanced)
                    else ->
                        openSuccessor(advanced)
                            ?: throw ProtocolException(
                                ProtocolErrorCode.STATE_VIOLATION,
                                "Plan advanced without a next entry",
                            )
                }
            }
            // A blob may fail verification at most once. The second CORRUPT for the same cursor
            // position fails with DIGEST_MISMATCH.
            SyncCommitStatus.CORRUPT ->
                if (state.retriedCurrentBlob) {
                    fail(
                        state,
                        ProtocolFailure(ProtocolErrorCode.DIGEST_MISMATCH, "Blob failed verification twice"),
                    )
                } else {
                    // The retry drops the current transfer and reopens the same plan position.
                    // blobOpened sees retriedCurrentBlob and restarts from chunk 0, and reads
                    // still outstanding for the dropped transfer later fall through as stale.
                    val (reopening, operation) = state.transaction.allocateOperation()
                    val entryIndex = state.plan[state.planCursor].entryIndex
                    Reduction(
                        state =
                            state.copy(
                                transaction = reopening,
                                retriedCurrentBlob = true,
                                pendingOpens =
                                    state.pendingOpens +
                                        (operation to PendingBlobOpen(operation, state.planCursor)),
                                transfers = state.transfers.filterNot { it.entryIndex == expectedIndex },
                            ),
                        commands =
                            listOf(
                                AuthorityCommand.OpenBlob(
                                    operation,
                                    entryIndex,
                                    state.setup.offer.entries[entryIndex],
                                ),
                            ),
                    )
                }
            SyncCommitStatus.INVALID_ARTIFACT ->
                fail(
                    state,
                    ProtocolFailure(ProtocolErrorCode.ARTIFACT_INVALID, "Client rejected profile artifact"),
                )
        }
    }

    /**
     * An ACTIVE status ends the session successfully. Any other status fails with
     * ACTIVATION_FAILED and carries the client's own diagnostic.
     */
    private fun activationResult(
        state: AuthorityState,
        frame: ClientFrame,
    ): Reduction<AuthorityState, AuthorityCommand> {
        val result = ProfileSyncCodec.decodeActivateResult(frame.payload)
        if (result.status == SyncActivationStatus.ACTIVE) {
            val active = state.transaction
                .advance(ConnectionEvent.ACTIVATION_CONFIRMED)
                .copy(terminal = ConfigurationTerminal.ACTIVE)
            return Reduction(
                state.copy(transaction = active),
                listOf(
                    AuthorityCommand.Complete(
                        ConfigurationTerminal.ACTIVE,
                        ActivePlayCounters(
                            sessionId = state.setup.sessionId,
                            expectedClientSequence = active.expectedInboundSequence,
                            nextServerSequence = active.nextOutboundSequence,
                            maximumFrameBytes = active.maximumFrameBytes,
                        ),
                    ),
                ),
            )
        }
        return fail(
            state,
            ProtocolFailure(ProtocolErrorCode.ACTIVATION_FAILED, result.diagnostic),
        )
    }

    /**
     * Timer events carry a token, and one that isCurrent rejects (superseded or no longer wanted)
     * is dropped with no effect.
     */
    private fun timer(
        state: AuthorityState,
        event: AuthorityEvent.TimerFired,
    ): Reduction<AuthorityState, AuthorityCommand> {
        if (!state.transaction.isCurrent(event.token)) return Reduction(state)
        return when (event.token.purpose) {
            // The challenge is resent only while the client has sent nothing at all; the first
            // inbound frame of any type stops the cycle because the deadline is not rearmed.
            DeadlinePurpose.CHALLENGE_RESEND ->
                if (state.sawModuloFrame) {
                    Reduction(state)
                } else {
                    val (rearmed, retry) = state.transaction.arm(DeadlinePurpose.CHALLENGE_RESEND)
                    Reduction(
                        state.copy(transaction = rearmed),
                        listOf(
                            AuthorityCommand.ResendInitialChallenge,
                            AuthorityCommand.ArmDeadline(retry, state.setup.challengeResendMillis),
                        ),
                    )
                }
            DeadlinePurpose.HANDSHAKE_GRACE,
            DeadlinePurpose.TRUST,
            -> {
                // Both handshake deadlines are harmless once the client has spoken and the machine
                // has left TRUST. If the client spoke but is still in TRUST, the session is
                // refused.
                if (state.sawModuloFrame && state.transaction.machine.state != ConnectionState.TRUST) {
                    Reduction(state)
                } else {
                    refuse(
                        state,
                        diagnostic = "modulo trust did not complete before deadline",
                        shortReason = "trust deadline",
                    )
                }
            }
            // Any expired STEP deadline fails the session, under the TRUST_TIMEOUT code whatever
            // the step was.
            DeadlinePurpose.STEP ->
                fail(
                    state,
                    ProtocolFailure(ProtocolErrorCode.TRUST_TIMEOUT, "Configuration step deadline expired"),
                )
            // Keepalives keep going with an empty payload every 10 seconds until the transaction
            // becomes terminal, independent of transfer progress.
            DeadlinePurpose.KEEPALIVE -> {
                val (retained, frame) =
                    state.transaction.allocateOutbound(
                        ClientMessageType.KEEPALIVE,
                        Binary.copyOf(ByteArray(0)),
                    )
                val (armed, next) = retained.arm(DeadlinePurpose.KEEPALIVE)
                Reduction(
                    state.copy(transaction = armed),
                    listOf(
                        AuthorityCommand.Send(frame),
                        AuthorityCommand.ArmDeadline(next, KEEPALIVE_MILLIS),
                    ),
                )
            }
        }
    }

    /**
     * If configuration ends while the machine is not yet ACTIVE, the session is refused.
     */
    private fun finishWithoutModulo(state: AuthorityState): Reduction<AuthorityState, AuthorityCommand> {
        if (state.transaction.machine.state == ConnectionState.ACTIVE) return Reduction(state)
        return refuse(
            state,
            diagnostic = "Configuration completed before modulo sync",
            shortReason = "configuration finished before sync",
        )
    }

    /**
     * Refusals always use TRUST_REJECTED. The disconnect text differs: a client that never sent a
     * frame gets setup's install guidance, while one that did gets a sync-failed message with the
     * short reason.
     */
    private fun refuse(
        state: AuthorityState,
        diagnostic: String,
        shortReason: String,
    ): Reduction<AuthorityState, AuthorityCommand> =
        fail(
            state,
            ProtocolFailure(ProtocolErrorCode.TRUST_REJECTED, diagnostic),
            disconnectDiagnostic =
                if (state.sawModuloFrame) {
                    syncFailedGuidance(shortReason)
                } else {
                    state.setup.installGuidance
                },
        )

    private fun syncFailedGuidance(shortReason: String): String = "modulo sync did not complete ($shortReason)"

    /**
     * Common exit for every failure path. The error is recorded on the transaction, a
     * non-retryable ERROR frame is sent, then Disconnect and Complete(FAILED) are emitted in that
     * order.
     */
    private fun fail(
        state: AuthorityState,
        failure: ProtocolFailure,
        disconnectDiagnostic: String = "modulo sync failed: ${failure.diagnostic.take(200)}",
    ): Reduction<AuthorityState, AuthorityCommand> {
        val failed = state.transaction.fail(failure)
        // Identity comparison detects that the transaction declined the failure, so repeated
        // failures emit nothing.
        if (failed === state.transaction) return Reduction(state)
        // Fixed error fields are the structural bytes plus the UTF-8 length of the code name. For
        // STATE_VIOLATION that is 5 + 15 = 20 bytes, so a 1,024-byte frame limit leaves 1024 - 40
        // - 20 = 964 bytes for the diagnostic.
        val errorPayloadFixedBytes = ERROR_PAYLOAD_STRUCTURAL_BYTES + failure.code.name.encodeToByteArray().size
        // The diagnostic gets whatever room is left after frame overhead and the fixed error fields.
        val safeDiagnostic =
            boundedSyncDiagnostic(
                failure.diagnostic,
                failed.maximumFrameBytes - 40 - errorPayloadFixedBytes,
            ).ifEmpty { "session failed" }
        // The ERROR frame is allocated from the already failed transaction, so it takes the next
        // outbound sequence number.
        val (terminal, error) =
            failed.allocateOutbound(
                ClientMessageType.ERROR,
                ProfileSyncCodec.encodeError(
                    SyncError(
                        failure.code,
                        retryable = false,
                        diagnostic = safeDiagnostic,
                    ),
                ),
            )
        return Reduction(
            state.copy(transaction = terminal),
            listOf(
                AuthorityCommand.Send(error),
                AuthorityCommand.Disconnect(disconnectDiagnostic),
                AuthorityCommand.Complete(ConfigurationTerminal.FAILED),
            ),
        )
    }
}
