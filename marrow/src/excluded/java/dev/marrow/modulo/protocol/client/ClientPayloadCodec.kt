/*
 * Turns the client-side protocol messages into Binary payloads and back: trust challenges and
 * decisions, hello requests and responses, profile offer segments, blob chunks and
 * acknowledgements, and channel envelopes. Each encoder sizes a BoundedOutput to the largest form
 * of its message and writes the fields in a fixed order. The matching decoder wraps the payload in
 * a BoundedInput with a byte cap and reads the same fields in the same order. Most decoders then
 * call ensureFullyConsumed, so trailing bytes are rejected. Hello messages pass through shared
 * validators that require protocol 776, major 0, ABI 0, revision 4 and set frame and window
 * ranges, and negotiateHello combines a validated request and response into the limits both sides
 * accept.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.modulo.protocol.version.ModuloVersion

import kotlin.jvm.JvmStatic

object ClientPayloadCodec {
    /**
     * Largest hello payload: a u32 protocol, three u16 fields, a version text of up to 64 bytes
     * and a build id of up to 128, each behind a two-byte length, then a u32 frame limit and a u8
     * window, giving 4+2+2+2+2+64+2+128+4+1 = 211 bytes.
     */
    private const val HELLO_MAX_BYTES = 4 + 2 + 2 + 2 + 2 + 64 + 2 + 128 + 4 + 1

    /**
     * Read cap for the hello, profile offer, blob chunk and channel envelope decoders, and the
     * largest size encodeChannelEnvelope will produce.
     */
    private const val MAX_CLIENT_PAYLOAD_BYTES = 30679

    /**
     * Writes fields in the order decodeTrustChallenge reads them. The 256-byte buffer covers the
     * largest form, 32+16+2+128+8+32+4 = 222 bytes, when the nonce is the 32 bytes the decoder
     * expects.
     */
    @JvmStatic
    fun encodeTrustChallenge(value: TrustChallenge): Binary =
        BoundedOutput(256)
            .writeRaw(value.serverNonce)
            .writeUuid(value.proposedSessionId)
            .writeText(value.displayName, 128)
            .writeU64Bits(value.catalogGeneration)
            .writeDigest(value.generationFingerprint)
            .writeU32(value.deadlineMillis)
            .toBinary()

    @JvmStatic
    fun decodeTrustChallenge(payload: Binary): TrustChallenge =
        BoundedInput.wrapOwned(payload, 256).run {
            // Kotlin evaluates named arguments in the order written, so these reads follow the
            // wire order. ensureFullyConsumed runs after construction, so any bytes left after the
            // deadline make the payload fail.
            TrustChallenge(
                serverNonce = readRaw(32),
                proposedSessionId = readUuid(),
                displayName = readText(128),
                catalogGeneration = readU64Bits(),
                generationFingerprint = readDigest(),
                deadlineMillis = readU32(),
            ).also { ensureFullyConsumed() }
        }

    /**
     * The 564-byte buffer is the largest decision: a 32-byte nonce, a 16-byte session, the choice
     * byte, a presence byte, and a reason of up to 512 bytes behind its two-byte length. The
     * presence byte is 0 when there is no reason and 1 when one follows.
     */
    @JvmStatic
    fun encodeTrustDecision(value: TrustDecision): Binary =
        BoundedOutput(564)
            .writeRaw(value.serverNonce)
            .writeUuid(value.sessionId)
            .writeU8(value.choice.wire)
            .writeU8(if (value.rejectionReason == null) 0 else 1)
            .apply { value.rejectionReason?.let {
                writeText(it, 512)
            } }
            .toBinary()

    @JvmStatic
    fun decodeTrustDecision(payload: Binary): TrustDecision =
        BoundedInput.wrapOwned(payload, 564).run {
            val nonce = readRaw(32)
            val session = readUuid()
            // Only wire values 0 and 1 map to a choice; any other byte, for example 2, fails as
            // BAD_FRAME.
            val choice = when (readU8()) {
                0 -> TrustChoice.REJECT
                1 -> TrustChoice.ACCEPT
                else -> throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "Unknown trust decision"
                )
            }
            // The presence marker written by encodeTrustDecision decides whether a reason text
            // follows; without it the reason stays null.
            val reason = if (readOptionalMarker()) { readText(
                512
            ) } else null
            ensureFullyConsumed()
            TrustDecision(nonce, session, choice, reason)
        }

    @JvmStatic
    fun encodeHelloRequest(value: HelloRequest): Binary {
        // Rejects a request outside the fixed contract, revision 4, or the frame and window ranges
        // before any byte is written.
        validateHello(
            value.minecraftProtocol,
            value.wireMajor,
            value.wireRevision,
            value.packageAbi,
            value.maximumFrameBytes,
            value.maximumTransferWindow
        )
        return BoundedOutput(HELLO_MAX_BYTES)
            .writeU32(value.minecraftProtocol)
            .writeU16(value.wireMajor)
            .writeU16(value.wireRevision)
            .writeU16(value.packageAbi)
            .writeText(value.moduloVersion, 64)
            .writeText(value.serverBuildId, 128)
            .writeU32(value.maximumFrameBytes)
            .writeU8(value.maximumTransferWindow)
            .toBinary()
    }

    @JvmStatic
    fun decodeHelloRequest(payload: Binary): HelloRequest =
        BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES).run {
            val protocol = readU32()
            val major = readU16()
            val revision = readU16()
            val abi = readU16()
            // Contract fields are checked as soon as they are read, so a wrong protocol, major or
            // ABI fails as TARGET_MISMATCH before the rest is parsed.
            validateHelloContract(protocol, major, abi)
            val moduloVersion = readText(64)
            // The revision is checked only after the version text is read, so the peer's version
            // text can go into the mismatch message alongside "0.7.1". A request at revision 3
            // fails here as UNSUPPORTED_VERSION.
            if (revision != 4) {
                throw ProtocolException(
                    ProtocolErrorCode.UNSUPPORTED_VERSION,
                    ModuloVersion.revisionMismatch(moduloVersion, "0.7.1")
                )
            }
            // Checks the whole payload against the 211-byte hello maximum only after the contract
            // and revision checks, so those errors win over LIMIT_EXCEEDED for an oversized hello.
            validateHelloSize(payload)
            val serverBuildId = readText(128)
            val maximumFrameBytes = readU32()
            val maximumTransferWindow = readU8()
            ensureFullyConsumed()
            // Limits are checked after ensureFullyConsumed, so trailing bytes are reported before
            // an out-of-range frame size or window.
            validateHelloLimits(maximumFrameBytes, maximumTransferWindow)
            HelloRequest(
                protocol, major, revision, abi, serverBuildId, maximumFrameBytes, maximumTransferWindow, moduloVersion
            )
        }

    @JvmStatic
    fun encodeHelloResponse(value: HelloResponse): Binary {
        validateHello(
            value.minecraftProtocol,
            value.wireMajor,
            value.wireRevision,
            value.packageAbi,
            value.maximumFrameBytes,
            value.maximumTransferWindow
        )
        return BoundedOutput(HELLO_MAX_BYTES)
            .writeU32(value.minecraftProtocol)
            .writeU16(value.wireMajor)
            .writeU16(value.wireRevision)
            .writeU16(value.packageAbi)
            .writeText(value.moduloVersion, 64)
            .writeText(value.clientBuildId, 128)
            .writeU32(value.maximumFrameBytes)
            .writeU8(value.maximumTransferWindow)
            .toBinary()
    }

    /**
     * Mirrors decodeHelloRequest, reading the build id as the client's; apart from that, only the
     * argument order passed to revisionMismatch differs.
     */
    @JvmStatic
    fun decodeHelloResponse(payload: Binary): HelloResponse =
        BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES).run {
            val protocol = readU32()
            val major = readU16()
            val revision = readU16()
            val abi = readU16()
            validateHelloContract(protocol, major, abi)
            val moduloVersion = readText(64)
            if (revision != 4) {
                throw ProtocolException(
                    ProtocolErrorCode.UNSUPPORTED_VERSION,
                    ModuloVersion.revisionMismatch("0.7.1", moduloVersion)
                )
            }
            validateHelloSize(payload)
            val clientBuildId = readText(128)
            val maximumFrameBytes = readU32()
            val maximumTransferWindow = readU8()
            ensureFullyConsumed()
            validateHelloLimits(maximumFrameBytes, maximumTransferWindow)
            HelloResponse(
                protocol, major, revision, abi, clientBuildId, maximumFrameBytes, maximumTransferWindow, moduloVersion
            )
        }

    @JvmStatic
    fun encodeProfileOfferSegment(value: ProfileOfferSegment, maximumPayloadBytes: Int): Binary {
        // The overhead is 56 bytes: a 16-byte offer id, two u16 segment fields, a u32 total length
        // and a 32-byte digest. With maximumPayloadBytes 1000 the segment may hold at most 944
        // bytes. The first test stops a limit below 56 from making that difference negative.
        val exactOverhead = 16 + 2 + 2 + 4 + 32
        if (maximumPayloadBytes < exactOverhead || value.bytes.size > maximumPayloadBytes - exactOverhead) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Profile offer segment exceeds frame payload"
            )
        }
        // The buffer is sized exactly to overhead plus segment. The raw bytes carry no length
        // prefix, so the decoder treats everything after the digest as the segment.
        return BoundedOutput(exactOverhead + value.bytes.size)
            .writeUuid(value.offerId)
            .writeU16(value.segmentIndex)
            .writeU16(value.segmentCount)
            .writeU32(value.totalLogicalLength)
            .writeDigest(value.logicalDigest)
            .writeRaw(value.bytes)
            .toBinary()
    }

    @JvmStatic
    fun decodeProfileOfferSegment(payload: Binary): ProfileOfferSegment =
        BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES).run {
            val offerId = readUuid()
            val index = readU16()
            val count = readU16()
            // The total logical length goes through checkedLength with a 1048576-byte bound before
            // the segment is built.
            val total = BoundedInput.checkedLength(
                readU32(),
                1048576,
                "profile logical record"
            )
            val digest = readDigest()
            // readBinaryRemaining takes every byte left as the segment, which is why no
            // ensureFullyConsumed call follows.
            val bytes = readBinaryRemaining(
                30719
            )
            ProfileOfferSegment(offerId, index, count, total, digest, bytes)
        }

    @JvmStatic
    fun encodeBlobChunk(value: BlobChunk): Binary {
        // 84 bytes of fixed fields: two 16-byte ids, a 32-byte digest, a u64 total, a u32 chunk
        // size, a u32 index, and the 4-byte length before the data, which is limited to 24576
        // bytes.
        return BoundedOutput(84 + value.data.size)
            .writeUuid(value.offerId)
            .writeUuid(value.transferId)
            .writeDigest(value.digest)
            .writeU64Bits(value.totalSize)
            .writeU32(value.chunkSize)
            .writeU32(value.chunkIndex)
            .writeBinaryU32(value.data, 24576)
            .toBinary()
    }

    @JvmStatic
    fun decodeBlobChunk(payload: Binary): BlobChunk =
        BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES).run {
            // Constructor arguments are evaluated left to right in wire order. The declared chunk
            // size gets the same 24576 bound through checkedLength that the data gets.
            BlobChunk(
                readUuid(), readUuid(), readDigest(), readU64Bits(),
                BoundedInput.checkedLength(
                    readU32(),
                    24576,
                    "chunk size"
                ),
                readU32(),
                readBinaryU32(24576)
            ).also { ensureFullyConsumed() }
        }

    @JvmStatic
    fun encodeBlobAcknowledgement(value: BlobAcknowledgement): Binary {
        // 104 bytes is the largest acknowledgement: 16+16+32 for the ids and digest, 4 for the
        // contiguous count, 4 for the bitmap length and up to 32 bitmap bytes.
        return BoundedOutput(
            104
        )
            .writeUuid(value.offerId)
            .writeUuid(value.transferId)
            .writeDigest(value.digest)
            .writeU32(value.contiguousChunkCount)
            .writeBinaryU32(value.selectiveBitmap, 32)
            .toBinary()
    }

    @JvmStatic
    fun decodeBlobAcknowledgement(payload: Binary): BlobAcknowledgement = BoundedInput
        .wrapOwned(payload, 104)
        .run {
            // readBinaryU32(32) bounds the bitmap as the encoder does, and ensureFullyConsumed
            // makes trailing bytes fail.
            BlobAcknowledgement(
                readUuid(), readUuid(), readDigest(), readU32(), readBinaryU32(32)
            ).also { ensureFullyConsumed() }
        }

    @JvmStatic
    fun negotiateHello(request: HelloRequest, response: HelloResponse): NegotiatedHello {
        // Revisions are compared first, so two hellos at different revisions fail with a message
        // naming both version texts before either is validated on its own.
        if (response.wireRevision != request.wireRevision) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                ModuloVersion.revisionMismatch(
                    request.moduloVersion,
                    response.moduloVersion
                )
            )
        }
        validateHello(
            request.minecraftProtocol,
            request.wireMajor,
            request.wireRevision,
            request.packageAbi,
            request.maximumFrameBytes,
            request.maximumTransferWindow
        )
        validateHello(
            response.minecraftProtocol,
            response.wireMajor,
            response.wireRevision,
            response.packageAbi,
            response.maximumFrameBytes,
            response.maximumTransferWindow
        )
        // The frame size is settled by ClientFrameContract.negotiateMaximumFrameBytes, while the
        // transfer window is the smaller of the two; a request window of 8 and a response window
        // of 32 give 8.
        return NegotiatedHello(
            wireRevision = response.wireRevision,
            maximumFrameBytes = ClientFrameContract.negotiateMaximumFrameBytes(
                request.maximumFrameBytes,
                response.maximumFrameBytes
            ),
            maximumTransferWindow = minOf(
                request.maximumTransferWindow,
                response.maximumTransferWindow
            )
        )
    }

    @JvmStatic
    fun encodeChannelEnvelope(
        value: ChannelEnvelope,
        maximumBodyBytes: Int
    ): Binary {
        // The body limit must lie in 0..30679 before it is used to check or write the body.
        validateChannelBodyLimit(maximumBodyBytes)
        if (value.body.size > maximumBodyBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Channel body exceeds negotiated limit"
            )
        }
        // A two-byte length plus channel text, a u16 schema, a u64 id, u16 flags and a u32 body
        // length. For example, a 10-character channel with a 100-byte body needs 2+10+2+8+2+4+100
        // = 128 bytes.
        val size =
            2 + value.channel.value.length + 2 +
                8 + 2 + 4 + value.body.size
        if (size > MAX_CLIENT_PAYLOAD_BYTES) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Channel envelope exceeds one MOD0 payload"
            )
        }
        return BoundedOutput(size)
            .writeText(value.channel.value, 128)
            .writeU16(value.schemaVersion)
            .writeU64Bits(value.messageId)
            .writeU16(value.deliveryFlags)
            .writeBinaryU32(value.body, maximumBodyBytes)
            .toBinary()
    }

    @JvmStatic
    fun decodeChannelEnvelope(
        payload: Binary,
        maximumBodyBytes: Int,
        allowedDeliveryFlags: Int
    ): ChannelEnvelope {
        validateChannelBodyLimit(maximumBodyBytes)
        // Allowed flags must fit in a u16, so the mask below covers the same 16 bits the wire
        // carries.
        if (allowedDeliveryFlags !in 0..0xffff) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Allowed delivery flags are not a u16"
            )
        }
        return BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES).run {
            // NamespacedId.parse turns the channel text into an id before the remaining fields are
            // read.
            val channel = NamespacedId.parse(readText(128))
            val schema = readU16()
            val messageId = readU64Bits()
            val flags = readU16()
            // Any flag bit outside the allowed mask fails: with allowed 0b0011, flags 0b0101 leave
            // bit 2 set after masking and are rejected.
            if (flags and allowedDeliveryFlags.inv() != 0) {
                throw ProtocolException(
                    ProtocolErrorCode.BAD_FRAME,
                    "Unknown channel delivery flags"
                )
            }
            val body = readBinaryU32(maximumBodyBytes)
            ensureFullyConsumed()
            ChannelEnvelope(channel, schema, messageId, flags, body)
        }
    }

    /**
     * Full hello check used by both hello encoders and negotiateHello. It runs the contract check,
     * then revision 4, then the limits, so a contract mismatch hides any later error.
     */
    private fun validateHello(
        protocol: Long,
        major: Int,
        revision: Int,
        abi: Int,
        maximumFrameBytes: Long,
        maximumWindow: Int
    ) {
        validateHelloContract(protocol, major, abi)
        if (revision != 4) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Unsupported wire revision"
            )
        }
        validateHelloLimits(maximumFrameBytes, maximumWindow)
    }

    /**
     * Only Minecraft protocol 776 with wire major 0 and package ABI 0 pass; anything else is
     * TARGET_MISMATCH.
     */
    private fun validateHelloContract(protocol: Long, major: Int, abi: Int) {
        if (
            protocol != 776L ||
            major != 0 ||
            abi != 0
        ) {
            throw ProtocolException(
                ProtocolErrorCode.TARGET_MISMATCH,
                "Hello target contract mismatch"
            )
        }
    }

    /**
     * The frame limit must lie in 40..30719 and the window in 1..32. For example, frame 30720
     * fails as FRAME_TOO_LARGE and window 0 as LIMIT_EXCEEDED.
     */
    private fun validateHelloLimits(maximumFrameBytes: Long, maximumWindow: Int) {
        if (
            maximumFrameBytes !in 40L..
            30719L
        ) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Invalid advertised frame limit"
            )
        }
        if (maximumWindow !in 1..32) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Invalid transfer window"
            )
        }
    }

    private fun validateHelloSize(payload: Binary) {
        // Compares the whole payload against HELLO_MAX_BYTES, not just the part read so far.
        if (payload.size > HELLO_MAX_BYTES) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Hello payload length ${payload.size} exceeds limit $HELLO_MAX_BYTES")
        }
    }

    // The handshake stores the version in a 64-byte text field.
    internal fun validateModuloVersion(value: String) {
        if (value.length > 64) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Hello modulo version exceeds its 64-byte limit"
            )
        }
    }

    private fun validateChannelBodyLimit(maximumBodyBytes: Int) {
        // The upper bound keeps the declared body budget within one client payload. A budget of 0
        // is accepted and then permits only empty bodies.
        if (maximumBodyBytes !in 0..MAX_CLIENT_PAYLOAD_BYTES) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Invalid channel body limit"
            )
        }
    }
}
