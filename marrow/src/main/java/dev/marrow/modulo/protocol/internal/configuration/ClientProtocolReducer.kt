/*
 * Drives the client side of a profile configuration session as a pure reducer: each call takes the
 * current ClientState and one ClientEvent and returns a Reduction holding the next state and the
 * commands the caller must carry out. Authority frames arrive as Inbound events and move the
 * session through a trust challenge and decision, a hello exchange, offer segments, an inventory
 * reply, a transfer plan, chunk writes with acknowledgements, per-entry commits and a final
 * activation. Work done outside the reducer (trust evaluation, offer assembly, chunk storage,
 * commits, mounting and unmounting) is requested by a command tagged with a freshly allocated
 * OperationId, and its result comes back as an event carrying that id. A result is acted on only
 * while its id still matches the field that recorded it, so late or repeated completions are
 * dropped. Every error path goes through fail, and once the transaction carries a terminal value
 * all events except Failed are ignored.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.client.BlobChunk
import dev.marrow.modulo.protocol.client.ClientFrame
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.ClientPayloadCodec
import dev.marrow.modulo.protocol.client.HelloResponse
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SyncActivate
import dev.marrow.modulo.protocol.client.SyncActivateResult
import dev.marrow.modulo.protocol.client.SyncActivationStatus
import dev.marrow.modulo.protocol.client.SyncBlobCommitResult
import dev.marrow.modulo.protocol.client.SyncCommitStatus
import dev.marrow.modulo.protocol.client.SyncError
import dev.marrow.modulo.protocol.client.SyncInventory
import dev.marrow.modulo.protocol.client.TrustChoice
import dev.marrow.modulo.protocol.client.TrustDecision
import dev.marrow.modulo.protocol.state.ConnectionEvent
import dev.marrow.modulo.protocol.state.ConnectionState
import dev.marrow.modulo.protocol.version.ModuloVersion

import java.util.UUID

/**
 * Holds no state of its own; everything it needs travels in ClientState, so the same state and
 * event always give the same reduction.
 */
internal object ClientProtocolReducer {
    /**
     * Entry point for every event; returns the next state together with the commands to run, in
     * the order they are listed.
     */
    fun reduce(state: ClientState, event: ClientEvent): Reduction<ClientState, ClientCommand> =
        try {
            when (event) {
                is ClientEvent.Failed -> {
                    // A Failed event must still take effect after the session reached a terminal
                    // outcome, so the terminal and the stored failure are cleared first and fail
                    // can then record this failure on top.
                    val resettable = if (state.transaction.terminal == null) {
                        state
                    } else {
                        state.copy(transaction = state.transaction.copy(terminal = null, failure = null))
                    }
                    fail(resettable, event.failure)
                }
                else -> {
                    // Once a terminal outcome is set, all other events leave the state unchanged.
                    if (state.transaction.terminal != null) Reduction(state) else reduceOpen(state, event)
                }
            }
        } catch (failure: Throwable) {
            // Any throwable from the handlers, such as a ProtocolException, a checkNotNull or
            // error failure, or an ArithmeticException from Math.addExact, is turned into a
            // failure against the state from before this event, so partial progress made while
            // handling it is discarded.
            fail(state, failure.protocolFailure())
        }

    private fun reduceOpen(state: ClientState, event: ClientEvent): Reduction<ClientState, ClientCommand> =
        when (event) {
            ClientEvent.Begin -> begin(state)
            is ClientEvent.Inbound -> inbound(state, event)
            is ClientEvent.TrustResolved -> trustResolved(state, event)
            is ClientEvent.OfferReady -> offerReady(state, event)
            is ClientEvent.ChunkStored -> chunkStored(state, event)
            is ClientEvent.BlobCommitted -> blobCommitted(state, event)
            is ClientEvent.ActivationResolved -> activationResolved(state, event)
            is ClientEvent.DeactivationResolved -> deactivationResolved(state, event)
            is ClientEvent.TimerFired -> timer(state, event)
            is ClientEvent.Failed -> error("Handled before terminal admission")
            // The configuration phase ends without this protocol having finished.
            ClientEvent.ConfigurationFinishing -> finishWithoutModulo(state)
            ClientEvent.Disconnected -> {
                when {
                    // A deactivation is already in flight, so no second one is started; CLOSED is
                    // parked in pendingTerminal and deactivationResolved completes with it once
                    // the unmount succeeds.
                    state.deactivationOperation != null -> Reduction(
                        state.copy(
                            // Connection close is already terminal at the transport
                            // layer. Preserve that fact until deactivation
                            // resolves instead of attempting to finish twice.
                            transaction = state.transaction.advance(ConnectionEvent.CONNECTION_CLOSED),
                            pendingTerminal = ConfigurationTerminal.CLOSED,
                        ),
                    )
                    // A profile is mounted, so a new deactivation operation is allocated and
                    // completion waits for its result in deactivationResolved.
                    state.activeFingerprint != null -> {
                        val advanced = state.transaction.advance(ConnectionEvent.CONNECTION_CLOSED)
                        val (operations, operation) = advanced.allocateOperation()
                        Reduction(
                            state.copy(
                                transaction = operations,
                                activeFingerprint = null,
                                deactivationOperation = operation,
                                pendingTerminal = ConfigurationTerminal.CLOSED,
                            ),
                            listOf(ClientCommand.DeactivateProfile(operation)),
                        )
                    }
                    else -> {
                        // Nothing is mounted and nothing is being unmounted, so the session closes
                        // and completes as CLOSED right away.
                        val closed = state.copy(transaction = state.transaction.close())
                        Reduction(
                            closed,
                            listOf(ClientCommand.Complete(ConfigurationTerminal.CLOSED)),
                        )
                    }
                }
            }
            is ClientEvent.EffectFailed ->
                if (event.operation in activeOperations(state)) fail(state, event.failure) else Reduction(state)
        }

    /**
     * Handles a new configuration entry; IDLE is a fresh session and needs nothing, while ACTIVE
     * and VANILLA mark re-entry after an earlier session.
     */
    private fun begin(state: ClientState): Reduction<ClientState, ClientCommand> {
        val current = state.transaction.machine.state
        return when (current) {
            ConnectionState.IDLE -> Reduction(state)
            ConnectionState.ACTIVE, ConnectionState.VANILLA -> {
                val transaction = state.transaction.advance(ConnectionEvent.CONFIG_REENTERED)
                // With no profile mounted there is nothing to unmount, and the reentry fingerprint
                // is cleared so profilePlan cannot treat an offer as up to date.
                if (state.activeFingerprint == null) {
                    Reduction(
                        state.copy(
                            transaction = transaction,
                            activeFingerprint = null,
                            reentryFingerprint = null,
                        ),
                    )
                } else {
                    // The mounted profile is unmounted, and its fingerprint is kept as
                    // reentryFingerprint so that profilePlan can spot an offer for the same
                    // profile with nothing to transfer.
                    val (operations, operation) = transaction.allocateOperation()
                    Reduction(
                        state.copy(
                            transaction = operations,
                            activeFingerprint = null,
                            reentryFingerprint = state.activeFingerprint,
                            deactivationOperation = operation,
                        ),
                        listOf(ClientCommand.DeactivateProfile(operation)),
                    )
                }
            }
            else -> throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "A configuration entry cannot resume from $current",
            )
        }
    }

    /**
     * Checks an authority frame against the session and the connection machine, then sends it to
     * the handler for its message type.
     */
    private fun inbound(state: ClientState, event: ClientEvent.Inbound): Reduction<ClientState, ClientCommand> {
        // A repeated copy of the challenge that was already accepted is ignored instead of being
        // rejected as a later challenge.
        if (state.transaction.isDuplicateInitialChallenge(
                event.raw,
                event.frame,
                state.acceptedChallengeWire,
            )
        ) {
            return Reduction(state)
        }
        // The frame is recorded in the transaction before any check below, so a frame that fails
        // those checks has still been taken in when fail runs.
        var transaction = state.transaction.consumeInbound(event.frame)
        // Until a challenge sets the session ID, the only frame allowed is the trust challenge.
        if (transaction.sessionId == null && event.frame.messageType != ClientMessageType.TRUST_CHALLENGE) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Message before trust challenge")
        }
        // While the up-to-date tail is awaited, ACTIVATE_PROFILE gets past the machine's inbound
        // check; no other message type does.
        val upToDateActivation =
            state.awaitingUpToDateActivate && event.frame.messageType == ClientMessageType.ACTIVATE_PROFILE
        if (!upToDateActivation) transaction.machine.validateInbound(event.frame.messageType)
        return when (event.frame.messageType) {
            ClientMessageType.TRUST_CHALLENGE -> challenge(state.copy(transaction = transaction), event)
            ClientMessageType.HELLO_REQUEST -> helloRequest(state.copy(transaction = transaction), event.frame)
            ClientMessageType.PROFILE_OFFER -> {
                // An offer can arrive in several segments, and all of them must carry the offer ID
                // of the first.
                val segment = ClientPayloadCodec.decodeProfileOfferSegment(event.frame.payload)
                if (state.offerId != null && state.offerId != segment.offerId) {
                    throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "A second offer changed the offer ID")
                }
                // The first segment allocates the assembly operation and later segments reuse it,
                // so the single OfferReady that follows has one id to match.
                val operationState = state.offerAssemblyOperation
                    ?.let { transaction to it }
                    ?: transaction.allocateOperation()
                val (operations, operation) = operationState
                    Reduction(
                        state.copy(
                            transaction = operations,
                            offerAssemblyOperation = operation,
                            offerId = segment.offerId,
                        ),
                        listOf(ClientCommand.AcceptOfferSegment(operation, segment)),
                    )
            }
            // The handlers below get a state that already holds the transaction updated by
            // consumeInbound.
            ClientMessageType.PROFILE_PLAN -> profilePlan(state.copy(transaction = transaction), event.frame)
            ClientMessageType.BLOB_CHUNK -> blobChunk(state.copy(transaction = transaction), event.frame)
            ClientMessageType.BLOB_COMMIT -> blobCommit(state.copy(transaction = transaction), event.frame)
            ClientMessageType.ACTIVATE_PROFILE -> activateProfile(state.copy(transaction = transaction), event.frame)
            ClientMessageType.KEEPALIVE -> Reduction(state.copy(transaction = transaction))
            // The authority has ended the session itself, so no ERROR frame is sent back and no
            // disconnect is requested; fail still issues any deactivation and completes as FAILED.
            ClientMessageType.ERROR, ClientMessageType.CANCEL -> fail(
                state.copy(transaction = transaction),
                ProtocolFailure(ProtocolErrorCode.STATE_VIOLATION, "Authority ended the configuration session"),
                sendError = false,
                disconnect = false,
            )
            else -> throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "Unexpected ${event.frame.messageType} from a configuring authority",
            )
        }
    }

    /**
     * Accepts the first trust challenge, fixes the session ID and hands the challenge to trust
     * evaluation while the client keeps the link alive.
     */
    private fun challenge(
        state: ClientState,
        event: ClientEvent.Inbound,
    ): Reduction<ClientState, ClientCommand> {
        if (state.transaction.sessionId != null) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "A later trust challenge is not permitted")
        }
        val challenge = ClientPayloadCodec.decodeTrustChallenge(event.frame.payload)
        // The session ID in the frame header must equal the one proposed inside the payload.
        if (event.frame.sessionId != challenge.proposedSessionId) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Challenge frame and payload disagree")
        }
        var transaction = state.transaction.copy(sessionId = challenge.proposedSessionId)
        // On a re-entered session the machine is no longer IDLE, so only a fresh session advances
        // on TRUST_RECEIVED.
        if (transaction.machine.state == ConnectionState.IDLE) {
            transaction = transaction.advance(ConnectionEvent.TRUST_RECEIVED)
        }
        // The order matters: the trust operation id is allocated first, then the keepalive frame,
        // then the KEEPALIVE deadline, each from the transaction returned by the step before.
        val (afterOperation, operation) = transaction.allocateOperation()
        val (afterKeepalive, keepalive) = afterOperation.allocateOutbound(
            ClientMessageType.KEEPALIVE,
            Binary.copyOf(ByteArray(0)),
        )
        // Arming KEEPALIVE makes timer send another empty keepalive each time this deadline fires,
        // for as long as its token stays current.
        val (armed, deadline) = afterKeepalive.arm(DeadlinePurpose.KEEPALIVE)
        return Reduction(
            state.copy(
                transaction = armed,
                acceptedChallengeWire = event.raw,
                challenge = challenge,
                trustOperation = operation,
            ),
            listOf(
                ClientCommand.Send(keepalive),
                ClientCommand.EvaluateTrust(operation, challenge),
                ClientCommand.ArmDeadline(deadline),
            ),
        )
    }

    /**
     * Turns the trust result into a TRUST_DECISION frame that echoes the server nonce and session
     * ID taken from the stored challenge.
     */
    private fun trustResolved(
        state: ClientState,
        event: ClientEvent.TrustResolved,
    ): Reduction<ClientState, ClientCommand> {
        // A result for any operation other than the current trust operation is dropped.
        if (event.operation != state.trustOperation) return Reduction(state)
        val challenge = checkNotNull(state.challenge) { "Trust completion without a challenge" }
        val decision = TrustDecision(
            serverNonce = challenge.serverNonce,
            sessionId = challenge.proposedSessionId,
            choice = if (event.resolution.accepted) TrustChoice.ACCEPT else TrustChoice.REJECT,
            rejectionReason = event.resolution.diagnostic.takeIf { !event.resolution.accepted },
        )
        val (transaction, decisionFrame) = state.transaction.allocateOutbound(
            ClientMessageType.TRUST_DECISION,
            ClientPayloadCodec.encodeTrustDecision(decision),
        )
        // On rejection only the decision frame is sent: the machine does not advance, no STEP
        // deadline is armed and trustOperation stays set.
        if (!event.resolution.accepted) {
            return Reduction(
                state.copy(transaction = transaction),
                listOf(ClientCommand.Send(decisionFrame)),
            )
        }
        // On acceptance the machine advances on TRUST_RESOLVED and a STEP deadline is armed, so
        // timer fails the session if the next step does not arrive in time.
        val (armed, deadline) = transaction
            .advance(ConnectionEvent.TRUST_RESOLVED)
            .arm(DeadlinePurpose.STEP)
        return Reduction(
            state.copy(transaction = armed, trustOperation = null),
            listOf(ClientCommand.Send(decisionFrame), ClientCommand.ArmDeadline(deadline)),
        )
    }

    /**
     * Answers the authority's hello request and fixes the frame and window limits that later chunk
     * checks rely on.
     */
    private fun helloRequest(state: ClientState, frame: ClientFrame): Reduction<ClientState, ClientCommand> {
        val request = ClientPayloadCodec.decodeHelloRequest(frame.payload)
        // Any wire revision other than 7 ends in an UNSUPPORTED_VERSION failure.
        if (request.wireRevision != 7) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                ModuloVersion.revisionMismatch(request.moduloVersion, "0.13.0"),
            )
        }
        // The maximum frame size is agreed between the authority's request and the local cap
        // passed here; later chunk sizes and diagnostic budgets are all worked out from this
        // value.
        val maximumFrame = ClientFrameContract.negotiateMaximumFrameBytes(
            request.maximumFrameBytes,
            30719L,
        )
        val response = HelloResponse(776L, 0, 7, 0, state.clientBuildId, maximumFrame.toLong(), 32)
        // The negotiated limits are stored before the response frame is allocated, and the
        // transfer window is the smaller of the two sides: a request for 64 gives 32, a request
        // for 8 gives 8.
        val (transaction, outbound) = state.transaction.copy(
            maximumFrameBytes = maximumFrame,
            maximumTransferWindow = minOf(request.maximumTransferWindow, 32),
        ).allocateOutbound(
            ClientMessageType.HELLO_RESPONSE,
            ClientPayloadCodec.encodeHelloResponse(response),
        )
        val (armed, deadline) = transaction
            .advance(ConnectionEvent.HELLO_COMPLETE)
            .arm(DeadlinePurpose.STEP)
        return Reduction(
            state.copy(transaction = armed),
            listOf(ClientCommand.Send(outbound), ClientCommand.ArmDeadline(deadline)),
        )
    }

    /**
     * Takes the assembled offer and the list of entries the client still lacks, checks that list
     * and sends it as PROFILE_INVENTORY.
     */
    private fun offerReady(state: ClientState, event: ClientEvent.OfferReady): Reduction<ClientState, ClientCommand> {
        // The result is used only while the machine is in OFFER and both the operation and the
        // offer ID still match; any other result is dropped.
        if (state.transaction.machine.state != ConnectionState.OFFER ||
            event.operation != state.offerAssemblyOperation ||
            event.offerId != state.offerId
        ) {
            return Reduction(state)
        }
        // Sorting by entry index matters because profilePlan compares the plan with this list
        // position by position.
        val missing = event.missing.sortedBy { it.entryIndex }
        // The chunk size is derived from the negotiated frame size, so each inventory item must
        // use exactly this size.
        val chunkSize = ClientFrameContract.blobChunkDataBytes(state.transaction.maximumFrameBytes)
        // The inventory is rejected if an entry index appears twice, points outside the offer,
        // uses another chunk size, or claims more stored chunks than the entry has.
        val invalidInventory = missing.map { it.entryIndex }.toSet().size != missing.size ||
            missing.any { inventory ->
                val entry = event.offer.entries.getOrNull(inventory.entryIndex) ?: return@any true
                // Ceiling division: an entry of 10 bytes with 4-byte chunks gives (10 + 3) / 4 = 3
                // chunks, so up to 3 durable chunks are allowed; an overflowing sum throws from
                // addExact.
                val totalChunks = Math.addExact(entry.size, chunkSize - 1L) / chunkSize
                inventory.chunkSize != chunkSize || inventory.durableContiguousChunks > totalChunks
            }
        if (invalidInventory) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Offer inventory does not match negotiated chunk geometry",
            )
        }
        val (transaction, inventory) = state.transaction.allocateOutbound(
            ClientMessageType.PROFILE_INVENTORY,
            ProfileSyncCodec.encodeInventory(SyncInventory(missing)),
        )
        return Reduction(
            state.copy(
                transaction = transaction,
                offerAssemblyOperation = null,
                offer = event.offer,
                missing = missing,
            ),
            listOf(ClientCommand.Send(inventory)),
        )
    }

    /**
     * Checks the authority's transfer plan against the inventory sent earlier and picks the path
     * the machine takes next.
     */
    private fun profilePlan(state: ClientState, frame: ClientFrame): Reduction<ClientState, ClientCommand> {
        val offer = checkNotNull(state.offer) { "Plan before an offer" }
        val plan = ProfileSyncCodec.decodePlan(frame.payload).transfer
        // The plan must have one assignment per missing entry, in the same order and with the same
        // chunk size, and may not start past the chunks the client already holds.
        val valid = plan.size == state.missing.size && plan.zip(state.missing).all { (assignment, missing) ->
            assignment.entryIndex == missing.entryIndex &&
                assignment.chunkSize == missing.chunkSize &&
                assignment.startChunk <= missing.durableContiguousChunks
        }
        if (!valid) throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Plan does not match client inventory")
        // The offer counts as up to date only on re-entry, when it names the fingerprint that was
        // mounted before and the plan is empty.
        val upToDate = state.reentryFingerprint != null &&
            state.reentryFingerprint == offer.profileFingerprint && plan.isEmpty()
        var transaction = if (upToDate) {
            state.transaction.advance(ConnectionEvent.PROFILE_UP_TO_DATE)
        } else {
            state.transaction.advance(ConnectionEvent.OFFER_VALIDATED)
        }
        // An empty plan on any other path leaves nothing to transfer, so the machine passes
        // straight through SYNC_COMPLETE.
        if (plan.isEmpty() && !upToDate) transaction = transaction.advance(ConnectionEvent.SYNC_COMPLETE)
        return Reduction(
            state.copy(
                transaction = transaction,
                plan = plan,
                planCursor = 0,
                awaitingUpToDateActivate = upToDate,
            ),
        )
    }

    /**
     * Checks one inbound chunk against the plan and the current transfer, then asks storage to
     * write it; only one write may be pending at a time.
     */
    private fun blobChunk(state: ClientState, frame: ClientFrame): Reduction<ClientState, ClientCommand> {
        val chunk = ClientPayloadCodec.decodeBlobChunk(frame.payload)
        // The chunk size limit comes from the negotiated frame, the same value offerReady checks
        // inventories against.
        val maximumChunkSize = ClientFrameContract.blobChunkDataBytes(state.transaction.maximumFrameBytes)
        if (chunk.chunkSize > maximumChunkSize) {
            throw ProtocolException(ProtocolErrorCode.FRAME_TOO_LARGE, "Blob chunk exceeds negotiated frame")
        }
        // The lookup only confirms that the cursor is still inside the plan; the matching
        // assignment is picked below.
        state.plan.getOrNull(state.planCursor) ?: throw ProtocolException(
            ProtocolErrorCode.STATE_VIOLATION,
            "Blob chunk outside transfer plan",
        )
        // While a commit is pending, or after the current entry was reported corrupt, the
        // authority may already send chunks for the next plan entry.
        val successorEligible = state.commitOperation != null || state.retriedCurrentBlob
        // A chunk for the current entry is preferred; a chunk for the entry after it is accepted
        // only when successorEligible holds, and any other chunk fails the session.
        val nextAssignment = if (matchesPlanEntry(state, state.planCursor, chunk)) {
            false
        } else if (successorEligible && matchesPlanEntry(state, state.planCursor + 1, chunk)) {
            true
        } else {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob chunk does not match plan entry")
        }
        val assignment = state.plan[if (nextAssignment) state.planCursor + 1 else state.planCursor]
        val entryIndex = assignment.entryIndex
        val entry = checkNotNull(state.offer).entries[entryIndex]
        // Chunks for the next entry are tracked in stagedTransfer, so the current transfer is left
        // alone until its commit succeeds.
        val current = if (nextAssignment) state.stagedTransfer else state.transfer
        // Once a transfer exists, a chunk with another entry, chunk size or transfer ID is
        // reported as CHUNK_CONFLICT.
        if (current != null && (
                current.entryIndex != entryIndex ||
                    current.chunkSize != chunk.chunkSize ||
                    current.transferId != chunk.transferId
                )
        ) {
            throw ProtocolException(ProtocolErrorCode.CHUNK_CONFLICT, "Blob transfer changed geometry")
        }
        if (state.pendingChunk != null) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob write is already pending")
        }
        val (transaction, operation) = state.transaction.allocateOperation()
        // The first chunk of an entry creates the transfer, starting at the chunk the plan
        // assigned.
        val transfer = current ?: ClientTransfer(
            entryIndex = entryIndex,
            entry = entry,
            transferId = chunk.transferId,
            chunkSize = chunk.chunkSize,
            startChunk = assignment.startChunk,
        )
        return Reduction(
            state.copy(
                transaction = transaction,
                transfer = if (nextAssignment) state.transfer else transfer,
                stagedTransfer = if (nextAssignment) transfer else state.stagedTransfer,
                pendingChunk = PendingChunk(operation, chunk),
            ),
            listOf(ClientCommand.WriteChunk(operation, transfer, chunk)),
        )
    }

    /**
     * Tells whether a chunk belongs to the plan assignment at planIndex; an index past the end of
     * the plan gives false.
     */
    private fun matchesPlanEntry(state: ClientState, planIndex: Int, chunk: BlobChunk): Boolean {
        val assignment = state.plan.getOrNull(planIndex) ?: return false
        val entry = checkNotNull(state.offer).entries[assignment.entryIndex]
        val offerId = checkNotNull(state.offerId)
        // The expected transfer ID joins the offer ID's most significant bits with the entry index
        // as the low bits, so entry 3 of an offer gets a transfer ID whose least significant bits
        // are 3.
        val transferId = UUID(offerId.mostSignificantBits, assignment.entryIndex.toLong())
        return chunk.offerId == state.offerId &&
            chunk.transferId == transferId &&
            chunk.digest == entry.digest &&
            chunk.totalSize == entry.size &&
            chunk.chunkSize == assignment.chunkSize &&
            chunk.chunkIndex >= assignment.startChunk
    }

    /**
     * Once storage confirms the pending write, it sends the acknowledgement it produced as
     * BLOB_ACK and arms a new STEP deadline.
     */
    private fun chunkStored(
        state: ClientState,
        event: ClientEvent.ChunkStored,
    ): Reduction<ClientState, ClientCommand> {
        val pending = state.pendingChunk
        // A completion that does not match the pending write's operation is dropped.
        if (pending == null || event.operation != pending.operation) return Reduction(state)
        val (transaction, acknowledgement) = state.transaction.allocateOutbound(
            ClientMessageType.BLOB_ACK,
            ClientPayloadCodec.encodeBlobAcknowledgement(event.acknowledgement),
        )
        val (armed, deadline) = transaction.arm(DeadlinePurpose.STEP)
        return Reduction(
            state.copy(transaction = armed, pendingChunk = null),
            listOf(ClientCommand.Send(acknowledgement), ClientCommand.ArmDeadline(deadline)),
        )
    }

    /**
     * Starts a commit for the entry at the plan cursor once the authority says that entry is
     * complete.
     */
    private fun blobCommit(state: ClientState, frame: ClientFrame): Reduction<ClientState, ClientCommand> {
        val commit = ProfileSyncCodec.decodeBlobCommit(frame.payload)
        val assignment = state.plan.getOrNull(state.planCursor) ?: throw ProtocolException(
            ProtocolErrorCode.STATE_VIOLATION,
            "Blob commit outside transfer plan",
        )
        val entryIndex = assignment.entryIndex
        val entry = checkNotNull(state.offer).entries[entryIndex]
        // The commit must name the current plan entry and carry that entry's digest from the
        // offer.
        if (commit.entryIndex != entryIndex || commit.digest != entry.digest) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob commit does not match plan entry")
        }
        // A commit may not start while a chunk write or another commit is still in flight.
        if (state.pendingChunk != null || state.commitOperation != null) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Blob commit overlaps pending work")
        }
        val (transaction, operation) = state.transaction.allocateOperation()
        return Reduction(
            state.copy(transaction = transaction, commitOperation = operation),
            listOf(ClientCommand.CommitBlob(operation, entry)),
        )
    }

    /**
     * Reports the commit result to the authority and moves the plan forward, retries the entry, or
     * fails, depending on the status.
     */
    private fun blobCommitted(
        state: ClientState,
        event: ClientEvent.BlobCommitted,
    ): Reduction<ClientState, ClientCommand> {
        if (event.operation != state.commitOperation) return Reduction(state)
        val entryIndex = state.plan.getOrNull(state.planCursor)?.entryIndex
            ?: throw ProtocolException(
                ProtocolErrorCode.STATE_VIOLATION,
                "Commit completion outside transfer plan",
            )
        val (transaction, result) = state.transaction.allocateOutbound(
            ClientMessageType.BLOB_COMMIT_RESULT,
            ProfileSyncCodec.encodeBlobCommitResult(SyncBlobCommitResult(entryIndex, event.result.status)),
        )
        // The current transfer and commit operation are cleared whatever the status; each branch
        // below builds on this reset state.
        val reset = state.copy(
            transaction = transaction,
            transfer = null,
            commitOperation = null,
        )
        return when (event.result.status) {
            SyncCommitStatus.COMMITTED, SyncCommitStatus.PRESENT -> {
                var accepted = transaction
                // The cursor moves forward, and reaching the end of the plan completes the sync:
                // with a two-entry plan, committing entry 1 gives 2, which equals the size, so
                // SYNC_COMPLETE is applied.
                val nextPlanCursor = state.planCursor + 1
                if (nextPlanCursor == state.plan.size) {
                    accepted = accepted.advance(ConnectionEvent.SYNC_COMPLETE)
                }
                val (armed, deadline) = accepted.arm(DeadlinePurpose.STEP)
                Reduction(
                    reset.copy(
                        transaction = armed,
                        planCursor = nextPlanCursor,
                        transfer = state.stagedTransfer,
                        stagedTransfer = null,
                        retriedCurrentBlob = false,
                    ),
                    listOf(ClientCommand.Send(result), ClientCommand.ArmDeadline(deadline)),
                )
            }
            // A corrupt entry keeps its cursor position but restarts from chunk 0, and the retry
            // flag allows chunks for the next entry to arrive alongside the resend.
            SyncCommitStatus.CORRUPT -> {
                val (armed, deadline) = transaction.arm(DeadlinePurpose.STEP)
                val restartedPlan = state.plan.toMutableList().apply {
                    this[state.planCursor] = this[state.planCursor].copy(startChunk = 0)
                }
                Reduction(
                    reset.copy(
                        transaction = armed,
                        plan = restartedPlan,
                        retriedCurrentBlob = true,
                    ),
                    listOf(ClientCommand.Send(result), ClientCommand.ArmDeadline(deadline)),
                )
            }
            // The commit result is sent ahead of the failure commands, and the session ends
            // without an ERROR frame and without a disconnect.
            SyncCommitStatus.INVALID_ARTIFACT -> {
                val failed = fail(
                    reset,
                    ProtocolFailure(
                        ProtocolErrorCode.ARTIFACT_INVALID,
                        event.result.diagnostic ?: "Client rejected profile artifact",
                    ),
                    sendError = false,
                    disconnect = false,
                )
                failed.copy(commands = listOf(ClientCommand.Send(result)) + failed.commands)
            }
        }
    }

    /**
     * Starts mounting the offered profile once the authority asks for it to be activated.
     */
    private fun activateProfile(state: ClientState, frame: ClientFrame): Reduction<ClientState, ClientCommand> {
        val activation: SyncActivate = ProfileSyncCodec.decodeActivate(frame.payload)
        val offer = checkNotNull(state.offer) { "Activation before an offer" }
        // The activation must name the fingerprint of the stored offer; any other fingerprint is a
        // FINGERPRINT_MISMATCH.
        if (activation.profileFingerprint != offer.profileFingerprint) {
            throw ProtocolException(ProtocolErrorCode.FINGERPRINT_MISMATCH, "Activation names another profile")
        }
        if (state.activationOperation != null) {
            throw ProtocolException(ProtocolErrorCode.STATE_VIOLATION, "Activation is already pending")
        }
        val (transaction, operation) = state.transaction.allocateOperation()
        return Reduction(
            state.copy(transaction = transaction, activationOperation = operation),
            listOf(ClientCommand.MountProfile(operation, offer)),
        )
    }

    private fun activationResolved(
        state: ClientState,
        event: ClientEvent.ActivationResolved,
    ): Reduction<ClientState, ClientCommand> {
        // Only the result of the current activation operation is used; any other is dropped.
        if (event.operation != state.activationOperation) return Reduction(state)
        // The diagnostic must fit in the negotiated frame after the 40-byte frame
        // overhead and the result's structural bytes.
        val maximumDiagnosticBytes = state.transaction.maximumFrameBytes -
            40 -
            ACTIVATE_RESULT_STRUCTURAL_BYTES
        val diagnostic = boundedSyncDiagnostic(event.diagnostic, maximumDiagnosticBytes)
        val (transaction, result) = state.transaction.allocateOutbound(
            ClientMessageType.ACTIVATE_RESULT,
            ProfileSyncCodec.encodeActivateResult(
                SyncActivateResult(
                    status = if (event.active) SyncActivationStatus.ACTIVE else SyncActivationStatus.FAILED,
                    diagnostic = diagnostic,
                ),
            ),
        )
        // On failure the FAILED result is sent first, then the failure commands without an ERROR
        // frame or disconnect; an empty diagnostic falls back to a fixed message.
        if (!event.active) {
            val failed = state.copy(
                transaction = transaction,
                activationOperation = null,
            )
            val reduction = fail(
                failed,
                ProtocolFailure(
                    ProtocolErrorCode.ACTIVATION_FAILED,
                    diagnostic.ifEmpty { "Activation failed" },
                ),
                sendError = false,
                disconnect = false,
            )
            return reduction.copy(commands = listOf(ClientCommand.Send(result)) + reduction.commands)
        }
        // On the up-to-date path the machine is not advanced on ACTIVATION_CONFIRMED; either way
        // the terminal is set to ACTIVE, so all later events except Failed are ignored.
        val transitioned = if (state.awaitingUpToDateActivate) {
            transaction
        } else {
            transaction.advance(ConnectionEvent.ACTIVATION_CONFIRMED)
        }.copy(terminal = ConfigurationTerminal.ACTIVE)
        return Reduction(
            state.copy(
                transaction = transitioned,
                activeFingerprint = checkNotNull(state.offer).profileFingerprint,
                awaitingUpToDateActivate = false,
                activationOperation = null,
            ),
            listOf(ClientCommand.Send(result), ClientCommand.Complete(ConfigurationTerminal.ACTIVE)),
        )
    }

    /**
     * Completes a profile unmount, and finishes the session if a terminal outcome was waiting on
     * it.
     */
    private fun deactivationResolved(
        state: ClientState,
        event: ClientEvent.DeactivationResolved,
    ): Reduction<ClientState, ClientCommand> {
        if (event.operation != state.deactivationOperation) return Reduction(state)
        // A failed unmount fails the session with the default ERROR frame and disconnect.
        if (!event.succeeded) {
            return fail(
                state.copy(deactivationOperation = null),
                ProtocolFailure(
                    ProtocolErrorCode.ACTIVATION_FAILED,
                    event.diagnostic.ifEmpty { "Profile deactivation became uncertain" },
                ),
            )
        }
        // pendingTerminal is set only by Disconnected; with none, as after a re-entry in begin,
        // the session just carries on.
        val terminal = state.pendingTerminal
        return if (terminal != null) {
            Reduction(
                state.copy(
                    transaction = state.transaction.copy(terminal = terminal),
                    deactivationOperation = null,
                    pendingTerminal = null,
                ),
                listOf(ClientCommand.Complete(terminal)),
            )
        } else {
            Reduction(state.copy(deactivationOperation = null))
        }
    }

    /**
     * Handles expired deadlines; a token that is no longer current, because a newer deadline
     * replaced it, is ignored.
     */
    private fun timer(state: ClientState, event: ClientEvent.TimerFired): Reduction<ClientState, ClientCommand> {
        if (!state.transaction.isCurrent(event.token)) return Reduction(state)
        return when (event.token.purpose) {
            // A missed step fails the session, with an ERROR frame if a session ID exists and a
            // disconnect.
            DeadlinePurpose.STEP -> fail(
                state,
                ProtocolFailure(ProtocolErrorCode.TRUST_TIMEOUT, "Configuration step deadline expired"),
            )
            // Each keepalive deadline sends an empty keepalive and arms the next, so keepalives
            // repeat until the token stops being current.
            DeadlinePurpose.KEEPALIVE -> {
                val (transaction, keepalive) = state.transaction.allocateOutbound(
                    ClientMessageType.KEEPALIVE,
                    Binary.copyOf(ByteArray(0)),
                )
                val (armed, deadline) = transaction.arm(DeadlinePurpose.KEEPALIVE)
                Reduction(
                    state.copy(transaction = armed),
                    listOf(ClientCommand.Send(keepalive), ClientCommand.ArmDeadline(deadline)),
                )
            }
            else -> Reduction(state)
        }
    }

    /**
     * Ends the session as VANILLA when configuration finishes without a mounted profile from this
     * session.
     */
    private fun finishWithoutModulo(state: ClientState): Reduction<ClientState, ClientCommand> {
        // Finishing while the up-to-date activation is still due is a protocol violation.
        if (state.awaitingUpToDateActivate) {
            return fail(
                state,
                ProtocolFailure(
                    ProtocolErrorCode.STATE_VIOLATION,
                    "Configuration finished before the up-to-date activation tail",
                ),
            )
        }
        // A session whose machine is already ACTIVE is left unchanged.
        if (state.transaction.machine.state == ConnectionState.ACTIVE) return Reduction(state)
        var transaction = state.transaction.advance(ConnectionEvent.FINISH_WITHOUT_MODULO)
        transaction = transaction.copy(terminal = ConfigurationTerminal.VANILLA)
        val commands = buildList {
            // A pending deactivation is issued ahead of completion.
            state.deactivationOperation?.let { add(ClientCommand.DeactivateProfile(it)) }
            add(ClientCommand.Complete(ConfigurationTerminal.VANILLA))
        }
        return Reduction(
            state.copy(transaction = transaction, activeFingerprint = null),
            commands,
        )
    }

    /**
     * Records a failure on the transaction and issues the commands that tear the session down: an
     * optional ERROR frame, an unmount, an optional disconnect and a FAILED completion.
     */
    private fun fail(
        state: ClientState,
        failure: ProtocolFailure,
        sendError: Boolean = true,
        disconnect: Boolean = true,
    ): Reduction<ClientState, ClientCommand> {
        val failed = state.transaction.fail(failure)
        // When the transaction's fail returns the same instance, the failure is dropped and no
        // commands are issued.
        if (failed === state.transaction) return Reduction(state)
        var transaction = failed
        val commands = buildList {
            // An ERROR frame needs a session ID, so failures before the trust challenge send none.
            if (sendError && transaction.sessionId != null) {
                // With a 1024-byte frame and the code BAD_FRAME, the budget is 1024 - 40 - 5 - 9 =
                // 970 bytes; an empty result falls back to a fixed diagnostic.
                val maximumDiagnosticBytes = transaction.maximumFrameBytes -
                    40 -
                    ERROR_PAYLOAD_STRUCTURAL_BYTES -
                    failure.code.name.encodeToByteArray().size
                val diagnostic = boundedSyncDiagnostic(failure.diagnostic, maximumDiagnosticBytes)
                    .ifEmpty { "session failed" }
                val (next, error) = transaction.allocateOutbound(
                    ClientMessageType.ERROR,
                    ProfileSyncCodec.encodeError(
                        SyncError(failure.code, retryable = false, diagnostic = diagnostic),
                    ),
                )
                transaction = next
                add(ClientCommand.Send(error))
            }
            // A deactivation already in flight is issued again, and an active profile gets a new
            // one, so the failed session still unmounts the profile.
            val deactivation = state.deactivationOperation ?: state.activeFingerprint?.let {
                val (next, operation) = transaction.allocateOperation()
                transaction = next
                operation
            }
            deactivation?.let { add(ClientCommand.DeactivateProfile(it)) }
            // The disconnect reason holds at most the first 200 characters of the diagnostic.
            if (disconnect) add(ClientCommand.Disconnect("modulo sync failed: ${failure.diagnostic.take(200)}"))
            add(ClientCommand.Complete(ConfigurationTerminal.FAILED))
        }
        // The active fingerprint is cleared because the deactivation above now covers the mounted
        // profile.
        return Reduction(
            state.copy(transaction = transaction, activeFingerprint = null),
            commands,
        )
    }

    /**
     * Collects the ids of every effect still in flight; reduceOpen uses it to ignore EffectFailed
     * for operations that already finished.
     */
    private fun activeOperations(state: ClientState): Set<OperationId> = buildSet {
        state.trustOperation?.let(::add)
        state.offerAssemblyOperation?.let(::add)
        state.pendingChunk?.let { add(it.operation) }
        state.commitOperation?.let(::add)
        state.activationOperation?.let(::add)
        state.deactivationOperation?.let(::add)
    }

    /**
     * Subtracted together with the 40-byte frame overhead to get the diagnostic budget in
     * activationResolved.
     */
    private const val ACTIVATE_RESULT_STRUCTURAL_BYTES = 3
    /**
     * Subtracted in fail together with the frame overhead and the byte length of the error code's
     * name.
     */
    private const val ERROR_PAYLOAD_STRUCTURAL_BYTES = 1 + 4
}
