/*
 * Turns each client-protocol message type into a byte payload and back, writing through a
 * BoundedOutput sized to the message's largest legal encoding and reading through a BoundedInput
 * capped at a per-message byte limit. Each decoder reads fields in exactly the order its encoder
 * writes them, and all but the profile segment decoder finish with ensureFullyConsumed, so
 * trailing bytes fail the decode. Hello messages share private validators that pin the target
 * contract, the wire revision and the advertised frame and window limits. negotiateHello then
 * merges a request and response that pass those checks. Channel envelopes and profile segments
 * take caller-supplied byte budgets, which are checked before any field is written.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.modulo.protocol.version.ModuloVersion

object ClientPayloadCodec {
    /**
     * Input cap for decoders whose payload size varies. It is also the ceiling for a whole channel
     * envelope and the largest channel body limit validateChannelBodyLimit accepts.
     */
    private const val MAX_CLIENT_PAYLOAD_BYTES = 30679
    /**
     * Sums to 211. The terms follow the hello fields in write order: u32, three u16, a 2-byte term
     * ahead of the 64-byte version text, a 2-byte term ahead of the 128-byte build id, u32 and u8.
     */
    private const val HELLO_MAX_BYTES = 4 + 2 + 2 + 2 + 2 + 64 + 2 + 128 + 4 + 1

    @JvmStatic
    fun encodeTrustChallenge(value: TrustChallenge): Binary {
        // The decoder wraps input with the same 256 cap, so both sides agree on the largest
        // challenge.
        val output = BoundedOutput(256)
        // The nonce is written raw with no length, and the decoder reads back exactly 32 bytes, so
        // only a 32-byte nonce round-trips.
        output.writeRaw(value.serverNonce)
            .writeUuid(value.proposedSessionId)
            .writeText(value.displayName, 128)
            .writeU64Bits(value.catalogGeneration)
            .writeDigest(value.generationFingerprint)
            .writeU32(value.deadlineMillis)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeTrustChallenge(payload: Binary): TrustChallenge {
        val input = BoundedInput.wrapOwned(payload, 256)
        // Named arguments are evaluated in source order, so the reads happen in the encoder's
        // write order. The also block rejects any bytes left after the last field.
        return TrustChallenge(
            serverNonce = input.readRaw(32),
            proposedSessionId = input.readUuid(),
            displayName = input.readText(128),
            catalogGeneration = input.readU64Bits(),
            generationFingerprint = input.readDigest(),
            deadlineMillis = input.readU32(),
        ).also { input.ensureFullyConsumed() }
    }

    @JvmStatic
    fun encodeTrustDecision(value: TrustDecision): Binary {
        // The cap has to fit the 512-byte reason text plus the nonce, session id, choice and
        // marker bytes.
        val output = BoundedOutput(564)
        // Choice goes out as its wire byte. The decoder accepts only 0 (REJECT) and 1 (ACCEPT).
        output.writeRaw(value.serverNonce)
            .writeUuid(value.sessionId)
            .writeU8(value.choice.wire)
            .writeU8(if (value.rejectionReason == null) 0 else 1)
        // Reason text is present only when the marker byte is 1. A null reason ends the payload at
        // the marker.
        value.rejectionReason?.let { output.writeText(it, 512) }
        return output.toBinary()
    }

    @JvmStatic
    fun decodeTrustDecision(payload: Binary): TrustDecision {
        val input = BoundedInput.wrapOwned(payload, 564)
        val nonce = input.readRaw(32)
        val sessionId = input.readUuid()
        // Any choice byte other than 0 or 1 is BAD_FRAME rather than a default.
        val choice = when (input.readU8()) {
            0 -> TrustChoice.REJECT
            1 -> TrustChoice.ACCEPT
            else -> throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Unknown trust decision",
            )
        }
        // readOptionalMarker pairs with the 0/1 byte written by encodeTrustDecision.
        val reason = if (input.readOptionalMarker()) input.readText(512) else null
        input.ensureFullyConsumed()
        return TrustDecision(nonce, sessionId, choice, reason)
    }

    @JvmStatic
    fun encodeHelloRequest(value: HelloRequest): Binary {
        // Validating before writing keeps the encoder from emitting a hello the decoder would
        // reject on contract, revision or limits.
        validateHello(
            value.minecraftProtocol,
            value.wireMajor,
            value.wireRevision,
            value.packageAbi,
            value.maximumFrameBytes,
            value.maximumTransferWindow,
        )
        val output = BoundedOutput(HELLO_MAX_BYTES)
        output.writeU32(value.minecraftProtocol)
            .writeU16(value.wireMajor)
            .writeU16(value.wireRevision)
            .writeU16(value.packageAbi)
            .writeText(value.moduloVersion, 64)
            .writeText(value.serverBuildId, 128)
            .writeU32(value.maximumFrameBytes)
            .writeU8(value.maximumTransferWindow)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeHelloRequest(payload: Binary): HelloRequest {
        // The general cap is used here, and the tighter hello limit is checked later by
        // validateHelloSize.
        val input = BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES)
        val minecraftProtocol = input.readU32()
        val wireMajor = input.readU16()
        val wireRevision = input.readU16()
        val packageAbi = input.readU16()
        // The contract is checked before any text is read, so a wrong target reports
        // TARGET_MISMATCH even if the rest of the payload is malformed.
        validateHelloContract(minecraftProtocol, wireMajor, packageAbi)
        val moduloVersion = input.readText(64)
        // The version text is read before the revision check so the mismatch message can include
        // the peer's version. The local side is the fixed literal.
        if (wireRevision != 7) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                ModuloVersion.revisionMismatch(moduloVersion, "0.13.0"),
            )
        }
        // The size check comes after the version handling. An oversized hello from another
        // revision is therefore reported as UNSUPPORTED_VERSION, not LIMIT_EXCEEDED.
        validateHelloSize(payload)
        val serverBuildId = input.readText(128)
        val maximumFrameBytes = input.readU32()
        val maximumTransferWindow = input.readU8()
        input.ensureFullyConsumed()
        // Limits are validated only once the payload is known to hold no trailing bytes.
        validateHelloLimits(maximumFrameBytes, maximumTransferWindow)
        return HelloRequest(
            minecraftProtocol = minecraftProtocol,
            wireMajor = wireMajor,
            wireRevision = wireRevision,
            packageAbi = packageAbi,
            serverBuildId = serverBuildId,
            maximumFrameBytes = maximumFrameBytes,
            maximumTransferWindow = maximumTransferWindow,
            moduloVersion = moduloVersion,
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
            value.maximumTransferWindow,
        )
        val output = BoundedOutput(HELLO_MAX_BYTES)
        output.writeU32(value.minecraftProtocol)
            .writeU16(value.wireMajor)
            .writeU16(value.wireRevision)
            .writeU16(value.packageAbi)
            .writeText(value.moduloVersion, 64)
            .writeText(value.clientBuildId, 128)
            .writeU32(value.maximumFrameBytes)
            .writeU8(value.maximumTransferWindow)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeHelloResponse(payload: Binary): HelloResponse {
        // Same check order as decodeHelloRequest, with clientBuildId in place of serverBuildId and
        // the revisionMismatch arguments swapped.
        val input = BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES)
        val minecraftProtocol = input.readU32()
        val wireMajor = input.readU16()
        val wireRevision = input.readU16()
        val packageAbi = input.readU16()
        validateHelloContract(minecraftProtocol, wireMajor, packageAbi)
        val moduloVersion = input.readText(64)
        if (wireRevision != 7) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                ModuloVersion.revisionMismatch("0.13.0", moduloVersion),
            )
        }
        validateHelloSize(payload)
        val clientBuildId = input.readText(128)
        val maximumFrameBytes = input.readU32()
        val maximumTransferWindow = input.readU8()
        input.ensureFullyConsumed()
        validateHelloLimits(maximumFrameBytes, maximumTransferWindow)
        return HelloResponse(
            minecraftProtocol = minecraftProtocol,
            wireMajor = wireMajor,
            wireRevision = wireRevision,
            packageAbi = packageAbi,
            clientBuildId = clientBuildId,
            maximumFrameBytes = maximumFrameBytes,
            maximumTransferWindow = maximumTransferWindow,
            moduloVersion = moduloVersion,
        )
    }

    @JvmStatic
    fun encodeProfileOfferSegment(
        value: ProfileOfferSegment,
        maximumPayloadBytes: Int,
    ): Binary {
        // Fixed header is 56 bytes: UUID 16, two u16, u32 and a 32-byte digest. With
        // maximumPayloadBytes 1000 the segment body may be at most 944 bytes. A budget below 56 is
        // rejected outright.
        val fixed = 16 + 2 + 2 + 4 + 32
        if (maximumPayloadBytes < fixed || value.bytes.size > maximumPayloadBytes - fixed) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Profile offer segment exceeds frame payload",
            )
        }
        // The body is written raw with no length prefix, because the decoder treats everything
        // after the digest as the body.
        val output = BoundedOutput(fixed + value.bytes.size)
        output.writeUuid(value.offerId)
            .writeU16(value.segmentIndex)
            .writeU16(value.segmentCount)
            .writeU32(value.totalLogicalLength)
            .writeDigest(value.logicalDigest)
            .writeRaw(value.bytes)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeProfileOfferSegment(payload: Binary): ProfileOfferSegment {
        // No ensureFullyConsumed is needed: readBinaryRemaining takes every byte left, up to
        // 30719. totalLogicalLength goes through checkedLength against Int.MAX_VALUE so the u32
        // fits in an Int.
        val input = BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES)
        return ProfileOfferSegment(
            offerId = input.readUuid(),
            segmentIndex = input.readU16(),
            segmentCount = input.readU16(),
            totalLogicalLength = BoundedInput.checkedLength(
                input.readU32(),
                Int.MAX_VALUE,
                "profile logical record",
            ),
            logicalDigest = input.readDigest(),
            bytes = input.readBinaryRemaining(30719),
        )
    }

    @JvmStatic
    fun encodeBlobChunk(value: BlobChunk): Binary {
        // Capacity is two UUIDs, a 32-byte digest, a u64, three 4-byte terms and the data. For
        // 24576 data bytes that is 32+32+8+12+24576 = 24660.
        val output = BoundedOutput((16 * 2) + 32 + 8 + 4 + 4 + 4 + value.data.size)
        // chunkSize and chunkIndex are widened to Long for writeU32. The data carries a u32 length
        // and is bounded at 24576, the same bound decodeBlobChunk applies to both chunkSize and
        // data.
        output.writeUuid(value.offerId)
            .writeUuid(value.transferId)
            .writeDigest(value.digest)
            .writeU64Bits(value.totalSize)
            .writeU32(value.chunkSize.toLong())
            .writeU32(value.chunkIndex.toLong())
            .writeBinaryU32(value.data, 24576)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeBlobChunk(payload: Binary): BlobChunk {
        val input = BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES)
        return BlobChunk(
            offerId = input.readUuid(),
            transferId = input.readUuid(),
            digest = input.readDigest(),
            totalSize = input.readU64Bits(),
            chunkSize = BoundedInput.checkedLength(
                input.readU32(),
                24576,
                "chunk size",
            ),
            chunkIndex = input.readU32(),
            data = input.readBinaryU32(24576),
        ).also { input.ensureFullyConsumed() }
    }

    @JvmStatic
    fun encodeBlobAcknowledgement(value: BlobAcknowledgement): Binary {
        // The 104-byte cap bounds the acknowledgement, whose selective bitmap may be at most 32
        // bytes behind its u32 length.
        val output = BoundedOutput(104)
        output.writeUuid(value.offerId).writeUuid(value.transferId).writeDigest(value.digest)
            .writeU32(value.contiguousChunkCount)
            .writeBinaryU32(value.selectiveBitmap, 32)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeBlobAcknowledgement(payload: Binary): BlobAcknowledgement {
        val input = BoundedInput.wrapOwned(payload, 104)
        // Positional arguments follow the write order: offerId, transferId, digest,
        // contiguousChunkCount, bitmap.
        return BlobAcknowledgement(
            input.readUuid(), input.readUuid(), input.readDigest(), input.readU32(),
            input.readBinaryU32(32),
        ).also { input.ensureFullyConsumed() }
    }

    @JvmStatic
    fun negotiateHello(
        request: HelloRequest,
        response: HelloResponse,
    ): NegotiatedHello {
        // Unequal revisions are reported first, with both peers' version strings in the message.
        if (response.wireRevision != request.wireRevision) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                ModuloVersion.revisionMismatch(request.moduloVersion, response.moduloVersion),
            )
        }
        // Both sides are revalidated, so values built directly rather than decoded get the same
        // contract and limit checks.
        validateHello(
            request.minecraftProtocol,
            request.wireMajor,
            request.wireRevision,
            request.packageAbi,
            request.maximumFrameBytes,
            request.maximumTransferWindow,
        )
        validateHello(
            response.minecraftProtocol,
            response.wireMajor,
            response.wireRevision,
            response.packageAbi,
            response.maximumFrameBytes,
            response.maximumTransferWindow,
        )
        return NegotiatedHello(
            wireRevision = response.wireRevision,
            maximumFrameBytes = ClientFrameContract.negotiateMaximumFrameBytes(
                request.maximumFrameBytes,
                response.maximumFrameBytes,
            ),
            maximumTransferWindow = minOf(
                request.maximumTransferWindow,
                response.maximumTransferWindow,
            ),
        )
    }

    @JvmStatic
    fun encodeChannelEnvelope(
        value: ChannelEnvelope,
        maximumBodyBytes: Int,
    ): Binary {
        // Checks run in order: the caller's budget must be in 0..MAX_CLIENT_PAYLOAD_BYTES, then
        // the body must fit the budget, then the whole envelope must fit one payload.
        validateChannelBodyLimit(maximumBodyBytes)
        if (value.body.size > maximumBodyBytes) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Channel body exceeds negotiated limit",
            )
        }
        // Size is a 2-byte term plus the channel text length, u64, u16, a 4-byte body length and
        // the body. Channel "a:b" with a 100-byte body gives 2+3+8+2+4+100 = 119.
        val encodedBytes = 2 + value.channel.value.length + 8 + 2 + 4 + value.body.size
        if (encodedBytes > MAX_CLIENT_PAYLOAD_BYTES) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Channel envelope exceeds one MOD0 payload",
            )
        }
        val output = BoundedOutput(encodedBytes)
        output.writeText(value.channel.value, 128)
            .writeU64Bits(value.messageId)
            .writeU16(value.deliveryFlags)
            .writeBinaryU32(value.body, maximumBodyBytes)
        return output.toBinary()
    }

    @JvmStatic
    fun decodeChannelEnvelope(
        payload: Binary,
        maximumBodyBytes: Int,
        allowedDeliveryFlags: Int,
    ): ChannelEnvelope {
        validateChannelBodyLimit(maximumBodyBytes)
        // The allowed mask must fit the u16 flags field.
        if (allowedDeliveryFlags !in 0..0xffff) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Allowed delivery flags are not a u16")
        }
        val input = BoundedInput.wrapOwned(payload, MAX_CLIENT_PAYLOAD_BYTES)
        val channel = NamespacedId.parse(input.readText(128))
        val messageId = input.readU64Bits()
        val deliveryFlags = input.readU16()
        // Any flag bit outside the allowed mask is refused. With allowed 0x3, flags 0x5 leave 0x4
        // set, so the decode fails.
        if ((deliveryFlags and allowedDeliveryFlags.inv()) != 0) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown channel delivery flags")
        }
        // The body length is bounded by the caller's limit, not by the payload cap.
        val body = input.readBinaryU32(maximumBodyBytes)
        input.ensureFullyConsumed()
        return ChannelEnvelope(channel, messageId, deliveryFlags, body)
    }

    /**
     * Combines the contract, revision and limit checks for the encoders and negotiateHello. The
     * decoders call the pieces separately to control which error wins.
     */
    private fun validateHello(
        minecraftProtocol: Long,
        wireMajor: Int,
        wireRevision: Int,
        packageAbi: Int,
        maximumFrameBytes: Long,
        maximumWindow: Int,
    ) {
        validateHelloContract(minecraftProtocol, wireMajor, packageAbi)
        if (wireRevision != 7) {
            throw ProtocolException(
                ProtocolErrorCode.UNSUPPORTED_VERSION,
                "Unsupported wire revision",
            )
        }
        validateHelloLimits(maximumFrameBytes, maximumWindow)
    }

    private fun validateHelloContract(
        minecraftProtocol: Long,
        wireMajor: Int,
        packageAbi: Int,
    ) {
        // Any difference in these three fixed fields is TARGET_MISMATCH.
        if (
            minecraftProtocol != 776L ||
            wireMajor != 0 ||
            packageAbi != 0
        ) {
            throw ProtocolException(
                ProtocolErrorCode.TARGET_MISMATCH,
                "Hello target contract mismatch",
            )
        }
    }

    private fun validateHelloLimits(maximumFrameBytes: Long, maximumWindow: Int) {
        // The accepted range is 40 through 30719 inclusive, so 30720 is rejected.
        if (maximumFrameBytes !in 40L until 30720L) {
            throw ProtocolException(
                ProtocolErrorCode.FRAME_TOO_LARGE,
                "Invalid advertised frame limit",
            )
        }
        // The transfer window must be from 1 to 32.
        if (maximumWindow !in 1..32) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid transfer window")
        }
    }

    private fun validateHelloSize(payload: Binary) {
        // A hello of 212 bytes or more fails here, one byte over the 211 sum.
        if (payload.size > HELLO_MAX_BYTES) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Hello payload length ${payload.size} exceeds limit $HELLO_MAX_BYTES",
            )
        }
    }

    internal fun validateModuloVersion(value: String) {
        // This uses the same 64 bound the hello codecs give writeText and readText for the
        // version.
        if (value.length > 64) {
            throw ProtocolException(
                ProtocolErrorCode.LIMIT_EXCEEDED,
                "Hello modulo version exceeds its 64-byte limit",
            )
        }
    }

    private fun validateChannelBodyLimit(maximumBodyBytes: Int) {
        // Zero is allowed and permits only empty bodies.
        if (maximumBodyBytes !in 0..MAX_CLIENT_PAYLOAD_BYTES) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Invalid channel body limit")
        }
    }
}
