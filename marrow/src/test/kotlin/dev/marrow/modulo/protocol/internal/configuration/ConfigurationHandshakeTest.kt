/*
 * Runs the client and authority reducers against each other on one thread, with no network.
 * Exchange keeps four queues: effect completions for each side, and encoded frames heading each
 * way. run always takes the next item by a fixed priority. Each reduction replaces that side's
 * state, and its commands are carried out at once by runClient or runAuthority, which may queue
 * more frames or completions. Blobs are served from memory by the authority and rebuilt from
 * chunks by the client. Terminals and counters are captured when a side issues its Complete
 * command.
 */
package dev.marrow.modulo.protocol.internal.configuration

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.client.BlobAcknowledgement
import dev.marrow.modulo.protocol.client.ClientFrameCodec
import dev.marrow.modulo.protocol.client.ClientFrameContract
import dev.marrow.modulo.protocol.client.ClientMessageType
import dev.marrow.modulo.protocol.client.HelloRequest
import dev.marrow.modulo.protocol.client.ProfileOfferAssembler
import dev.marrow.modulo.protocol.client.ProfileSyncCodec
import dev.marrow.modulo.protocol.client.SegmentAcceptance
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncCommitStatus
import dev.marrow.modulo.protocol.client.SyncInventoryEntry
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.random.Random

/**
 * The configuration handshake between the project's two reducers, every frame encoded and decoded
 * by ClientFrameCodec; the effects are carried out in memory the way the effect runners do.
 */
class ConfigurationHandshakeTest {
    /**
     * acceptTrust sets the client's trust answer, and corruptFirstCommit forces the first commit
     * to report CORRUPT whatever bytes arrived.
     */
    private class Exchange(
        val blobs: List<ByteArray>,
        val acceptTrust: Boolean = true,
        val corruptFirstCommit: Boolean = false,
    ) {
        private val codec = ClientFrameCodec()
        /**
         * Entries are sorted by digest hex, and a position in this list is the entry index that
         * chunks, stored and storedBlob all key on. With random blob contents the order changes
         * from run to run.
         */
        private val entries = blobs.map { SyncBlobEntry(SyncBlobKind.LIBRARY, null, Digest.sha256(it), it.size.toLong()) }
            .sortedBy { it.digest.hex() }
        private val offer = SyncProfileOffer("test:profile", Digest.sha256("profile".encodeToByteArray()), emptyList(), entries)
        private val setup = AuthoritySetup(
            sessionId = UUID.randomUUID(),
            serverNonce = Binary.copyOf(Random.nextBytes(32)),
            displayName = "Test server",
            catalogGeneration = 1,
            generationFingerprint = Digest.sha256("catalog".encodeToByteArray()),
            offerId = UUID.randomUUID(),
            offer = offer,
            helloRequest = HelloRequest(776L, 0, 7, 0, "test-server", 1024L, 4),
        )
        /**
         * The initial states start with random UUIDs, and the authority state carries the setup
         * that holds the offer.
         */
        var client = ClientState.initial(UUID.randomUUID())
        var authority = AuthorityState.initial(UUID.randomUUID(), setup)
        /**
         * Both terminals stay null until that side issues Complete, so a null after run means it
         * never finished.
         */
        var clientTerminal: ConfigurationTerminal? = null
        var authorityTerminal: ConfigurationTerminal? = null
        var authorityCounters: ActivePlayCounters? = null
        val clientSent = ArrayList<ClientMessageType>()
        /**
         * Filled only when a commit comes out COMMITTED, keyed by entry index.
         */
        val stored = HashMap<Int, ByteArray>()
        val commitStatuses = ArrayList<SyncCommitStatus>()
        private val toClient = ArrayDeque<ByteArray>()
        private val toAuthority = ArrayDeque<ByteArray>()
        private val clientEvents = ArrayDeque<ClientEvent>()
        private val authorityEvents = ArrayDeque<AuthorityEvent>()
        private val assembler = ProfileOfferAssembler()
        /**
         * Holds, for each entry index, the chunks received so far, keyed by chunk index. A commit
         * removes the blob's map.
         */
        private val chunks = HashMap<Int, MutableMap<Long, ByteArray>>()

        fun run(): Exchange {
            authorityEvents += AuthorityEvent.Begin
            clientEvents += ClientEvent.Begin
            // The loop stops only when all four queues are empty. Authority events go first, then
            // client events, then frames to the authority, and frames to the client go last.
            while (clientEvents.isNotEmpty() || authorityEvents.isNotEmpty() || toClient.isNotEmpty() || toAuthority.isNotEmpty()) {
                // Effect completions go before the next inbound frame, as in the engines' mailbox.
                when {
                    authorityEvents.isNotEmpty() -> reduceAuthority(authorityEvents.removeFirst())
                    clientEvents.isNotEmpty() -> reduceClient(clientEvents.removeFirst())
                    toAuthority.isNotEmpty() -> toAuthority.removeFirst().let {
                        // The raw bytes go along with the decoded frame, so every frame really
                        // passes through encode and decode.
                        reduceAuthority(AuthorityEvent.Inbound(Binary.copyOf(it), codec.decode(it)))
                    }
                    else -> toClient.removeFirst().let {
                        reduceClient(ClientEvent.Inbound(Binary.copyOf(it), codec.decode(it)))
                    }
                }
            }
            return this
        }

        private fun reduceClient(event: ClientEvent) {
            val reduction = ClientProtocolReducer.reduce(client, event)
            client = reduction.state
            // Commands run in the order the reducer returned them, and any events they queue are
            // handled on later passes of run.
            reduction.commands.forEach(::runClient)
        }

        private fun reduceAuthority(event: AuthorityEvent) {
            val reduction = AuthorityProtocolReducer.reduce(authority, event)
            authority = reduction.state
            reduction.commands.forEach(::runAuthority)
        }

        private fun runClient(command: ClientCommand) {
            when (command) {
                is ClientCommand.Send -> {
                    clientSent += command.frame.messageType
                    toAuthority += codec.encode(command.frame)
                    // A client that declined trust goes on with the vanilla configuration, which
                    // finishes before the authority's answer arrives.
                    if (!acceptTrust && command.frame.messageType == ClientMessageType.TRUST_DECISION) {
                        // A refusing client is told configuration is finishing right after it
                        // sends TRUST_DECISION, ahead of any reply from the authority.
                        clientEvents += ClientEvent.ConfigurationFinishing
                    }
                }
                is ClientCommand.EvaluateTrust -> clientEvents += ClientEvent.TrustResolved(
                    command.operation,
                    TrustResolution(acceptTrust, if (acceptTrust) null else "not trusted"),
                )
                is ClientCommand.AcceptOfferSegment -> {
                    // Segments are gathered until the assembler reports Complete, and only then is
                    // the offer decoded. Earlier segments queue nothing.
                    val accepted = assembler.accept(command.segment)
                    if (accepted is SegmentAcceptance.Complete) {
                        val received = ProfileSyncCodec.decodeOffer(accepted.logicalRecord)
                        val chunkBytes = ClientFrameContract.blobChunkDataBytes(client.transaction.maximumFrameBytes)
                        // Makes one inventory entry per offered blob, with the chunk size derived
                        // from the client's maximum frame bytes and 0L.
                        val missing = received.entries.indices.map { SyncInventoryEntry(it, chunkBytes, 0L) }
                        clientEvents += ClientEvent.OfferReady(command.operation, command.segment.offerId, received, missing)
                    }
                }
                is ClientCommand.WriteChunk -> {
                    val written = chunks.getOrPut(command.transfer.entryIndex) { HashMap() }
                    written[command.chunk.chunkIndex] = command.chunk.data.toByteArray()
                    var contiguous = 0L
                    // Counts the chunks held without a gap from startChunk on. With startChunk 0
                    // and chunks 0, 1 and 3 held, contiguous is 2, and that is the value
                    // acknowledged.
                    while (written.containsKey(command.transfer.startChunk + contiguous)) contiguous++
                    val acknowledgement = BlobAcknowledgement(
                        command.chunk.offerId, command.chunk.transferId, command.chunk.digest,
                        contiguous, Binary.copyOf(ByteArray(0)),
                    )
                    clientEvents += ClientEvent.ChunkStored(command.operation, acknowledgement)
                }
                is ClientCommand.CommitBlob -> {
                    // Finds the entry by equality with the offered list, so the index matches the
                    // one the chunks were stored under.
                    val index = entries.indexOf(command.entry)
                    // Removing the map means a resend after CORRUPT fills it from empty again.
                    val written = chunks.remove(index).orEmpty()
                    // Joins the chunks in chunk-index order, whatever order they arrived in.
                    val bytes = written.keys.sorted().fold(ByteArray(0)) { all, key -> all + written.getValue(key) }
                    val status = when {
                        // The forced corruption applies only while no status has been recorded.
                        // Every later commit is judged by its SHA-256 digest.
                        corruptFirstCommit && commitStatuses.isEmpty() -> SyncCommitStatus.CORRUPT
                        Digest.sha256(bytes) == command.entry.digest -> SyncCommitStatus.COMMITTED
                        else -> SyncCommitStatus.CORRUPT
                    }
                    if (status == SyncCommitStatus.COMMITTED) stored[index] = bytes
                    commitStatuses += status
                    clientEvents += ClientEvent.BlobCommitted(command.operation, ClientCommitResult(status))
                }
                is ClientCommand.MountProfile -> clientEvents += ClientEvent.ActivationResolved(command.operation, true)
                is ClientCommand.Complete -> clientTerminal = command.terminal
                else -> Unit
            }
        }

        private fun runAuthority(command: AuthorityCommand) {
            when (command) {
                is AuthorityCommand.Send -> toClient += codec.encode(command.frame)
                is AuthorityCommand.SendInitialChallenge -> toClient += codec.encode(command.frame)
                is AuthorityCommand.OpenBlob -> authorityEvents += AuthorityEvent.BlobOpened(command.operation, true)
                is AuthorityCommand.ReadChunk -> {
                    // The blob is found by digest, and the slice is clamped to its end. For 5000
                    // bytes at offset 4096 with length 4096, it returns bytes 4096 to 5000, which
                    // is 904 bytes.
                    val blob = blobs.first { Digest.sha256(it) == command.entry.digest }
                    val start = command.offset.toInt()
                    val bytes = blob.copyOfRange(start, minOf(blob.size, start + command.length))
                    authorityEvents += AuthorityEvent.BlobChunkRead(command.operation, Binary.copyOf(bytes))
                }
                is AuthorityCommand.Complete -> {
                    authorityTerminal = command.terminal
                    // active holds the sequence counters the authority carries into play, and the
                    // first test compares them with the client's.
                    authorityCounters = command.active
                }
                else -> Unit
            }
        }

        /**
         * A blob that was never offered gives index -1 and so null, and so does one that never
         * committed.
         */
        fun storedBlob(blob: ByteArray): ByteArray? = stored[entries.indexOfFirst { it.digest == Digest.sha256(blob) }]
    }

    @Test
    fun bothSidesReachActiveAfterSyncingTwoBlobsInChunks() {
        val blobs = listOf(Random.nextBytes(5000), Random.nextBytes(1200))
        val exchange = Exchange(blobs).run()

        // Both sides must reach ACTIVE after two blobs are chunked, committed and acknowledged.
        assertEquals(ConfigurationTerminal.ACTIVE, exchange.clientTerminal)
        assertEquals(ConfigurationTerminal.ACTIVE, exchange.authorityTerminal)
        blobs.forEach { assertArrayEquals(it, exchange.storedBlob(it)) }
        assertEquals(listOf(SyncCommitStatus.COMMITTED, SyncCommitStatus.COMMITTED), exchange.commitStatuses)
        // Both sides carry the same sequence numbers into play.
        val counters = exchange.authorityCounters!!
        // The counters cross over: the client's next outbound sequence is what the authority
        // expects, and the client's expected inbound sequence is what the authority will send
        // next.
        assertEquals(exchange.client.transaction.nextOutboundSequence, counters.expectedClientSequence)
        assertEquals(exchange.client.transaction.expectedInboundSequence, counters.nextServerSequence)
        assertTrue(ClientMessageType.BLOB_ACK in exchange.clientSent)
        // A failure after activation still unmounts the mounted profile.
        val failure = ProtocolFailure(ProtocolErrorCode.STATE_VIOLATION, "late frame")
        // The reducer is called directly on the final client state, outside the exchange loop.
        val failed = ClientProtocolReducer.reduce(exchange.client, ClientEvent.Failed(failure))
        assertTrue(failed.commands.any { it is ClientCommand.DeactivateProfile }, failed.commands.toString())
    }

    @Test
    fun aCorruptCommitIsAnsweredByAResend() {
        val blob = Random.nextBytes(3000)
        val exchange = Exchange(listOf(blob), corruptFirstCommit = true).run()

        // A second COMMITTED status after the forced CORRUPT shows the blob was sent and committed
        // again.
        assertEquals(listOf(SyncCommitStatus.CORRUPT, SyncCommitStatus.COMMITTED), exchange.commitStatuses)
        assertArrayEquals(blob, exchange.storedBlob(blob))
        assertEquals(ConfigurationTerminal.ACTIVE, exchange.clientTerminal)
        assertEquals(ConfigurationTerminal.ACTIVE, exchange.authorityTerminal)
    }

    @Test
    fun aRefusalAtTrustEndsVanilla() {
        val exchange = Exchange(listOf(Random.nextBytes(100)), acceptTrust = false).run()

        // The client sends nothing after its trust decision, and the authority ends FAILED while
        // the client ends VANILLA.
        assertEquals(listOf(ClientMessageType.KEEPALIVE, ClientMessageType.TRUST_DECISION), exchange.clientSent)
        assertEquals(ConfigurationTerminal.VANILLA, exchange.clientTerminal)
        assertEquals(ConfigurationTerminal.FAILED, exchange.authorityTerminal)
    }
}
