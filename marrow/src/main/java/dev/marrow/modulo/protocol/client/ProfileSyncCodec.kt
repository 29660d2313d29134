/*
 * Converts each profile-sync message between its typed value and a binary payload, writing fields
 * in a fixed order through BoundedOutput and reading them back in the same order through
 * BoundedInput. Each encoder sizes its output buffer before writing, and each decoder wraps the
 * payload in a BoundedInput and ends with ensureFullyConsumed. Most decoders build their result
 * inside decodeContract, which turns an IllegalArgumentException from a model constructor into a
 * BAD_FRAME ProtocolException. The offer lists numbered blob entries, and the inventory, plan,
 * commit and commit-result messages refer to those entries by a 16-bit entry index.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.modulo.protocol.validation.Utf8Text

/**
 * Encodes and decodes profile-sync payloads within fixed size bounds.
 */
object ProfileSyncCodec {
    /**
     * The buffer size is summed ahead of writing: 1 for the phase, 2 bytes per text plus its
     * strictly encoded UTF-8 length, 32 per digest and 2 per count. Math.addExact makes an int
     * overflow throw ArithmeticException instead of wrapping to a smaller size.
     */
    fun encodeOffer(value: SyncProfileOffer): Binary {
        var plannedSize = 1 + 2 + Utf8Text.strictEncodedLength(value.profileId, 128) +
            32 + 2
        for (identity in value.packages) {
            plannedSize = Math.addExact(plannedSize, 2 +
                Utf8Text.strictEncodedLength(identity.packageId.value, 129) +
                2 + Utf8Text.strictEncodedLength(identity.buildId.value, 128) +
                2 + Utf8Text.strictEncodedLength(
                    identity.artifactBasename,
                    255
                ) +
                1)
        }
        // Each blob entry: kind (1) + package index (2) + digest (32) + size (8).
        plannedSize = Math.addExact(plannedSize, 2 + value.entries.size * 43)
        plannedSize = Math.addExact(plannedSize, 2)
        // Each received channel is planned at 2 bytes plus the length of its value.
        for (channel in value.receivedChannels) plannedSize = Math.addExact(plannedSize, 2 + channel.value.length)
        val output = BoundedOutput(plannedSize)
        // The phase byte goes first, and decodeOffer rejects any phase other than ROUTE.
        output.writeU8(ProfilePhase.ROUTE.wire)
        output.writeText(value.profileId, 128)
        output.writeDigest(value.profileFingerprint)
        output.writeU16(value.packageCount)
        // Packages are written in list order, and decodeOffer rejects a list that is not strictly
        // ascending, so the caller's list must already be sorted.
        value.packages.forEach {
            output.writeText(it.packageId.value, 129)
            output.writeText(it.buildId.value, 128)
            output.writeText(it.artifactBasename, 255)
        }
        output.writeU16(value.entries.size)
        value.entries.forEach {
            // The kind is sent as its enum ordinal, so reordering the SyncBlobKind constants
            // changes what goes on the wire.
            output.writeU8(it.kind.ordinal)
            // 65535 marks an entry that belongs to no package.
            output.writeU16(it.packageIndex ?: 65535)
            output.writeDigest(it.digest)
            output.writeU64Bits(it.size)
        }
        output.writeU16(value.receivedChannels.size)
        value.receivedChannels.forEach { output.writeText(it.value, 128) }
        return output.toBinary()
    }

    fun decodeOffer(payload: Binary): SyncProfileOffer {
        // The limit is the payload's own size, so the offer's length is bounded only by its field
        // limits and counts.
        val input = BoundedInput.wrapOwned(payload, payload.size)
        val phase = input.readU8()
        if (phase != ProfilePhase.ROUTE.wire) {
            throw ProtocolException(
                ProtocolErrorCode.BAD_FRAME,
                "Offer phase $phase is reserved; this release accepts only ROUTE"
            )
        }
        val profileId = input.readText(128)
        val fingerprint = input.readDigest()
        val packageCount = input.readU16()
        val packages = ArrayList<SyncPackageIdentity>(packageCount)
        repeat(packageCount) {
            val packageId = try { PackageId(input.readText(129)) }
            catch (error: IllegalArgumentException) { throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid package ID", error) }
            val buildId = try { BuildId(input.readText(128)) }
            catch (error: IllegalArgumentException) { throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid build ID", error) }
            val artifact = input.readText(255)
            val identity = try {
                SyncPackageIdentity(
                    packageId,
                    buildId,
                    artifact
                )
            }
            catch (error: IllegalArgumentException) { throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid host artifact basename", error) }
            // Each identity must compare strictly greater than the previous one, so both
            // misordered and duplicate packages fail here; a second entry equal to the first trips
            // the >= check.
            packages.lastOrNull()?.takeIf { it >= identity }?.let { throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer packages are not strictly sorted by package ID") }
            packages += identity
        }
        val entryCount = input.readU16()
        // 3067 is the largest count an inventory frame can carry: 2 count bytes plus 3067 entries
        // of 10 bytes each gives 30672, the cap that decodeInventory and decodePlan use.
        if (entryCount > 3067) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Offer has more blobs than one inventory frame can list")
        val entries = ArrayList<SyncBlobEntry>(entryCount)
        repeat(entryCount) {
            val kind = SyncBlobKind.fromWire(input.readU8())
            val encodedPackage = input.readU16()
            // 65535 decodes to a null package index, mirroring the encoder.
            val packageIndex = encodedPackage.takeUnless { it == 65535 }
            val digest = input.readDigest()
            val size = input.readU64Bits()
            // The size is compared as a signed Long, so zero is rejected, and so is a value with
            // its top bit set, because it reads as negative.
            if (size < 1L) throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "A blob cannot be empty")
            entries += decodeContract("profile blob entry") {
                SyncBlobEntry(kind, packageIndex, digest, size)
            }
        }
        val channelCount = input.readU16()
        val channels = ArrayList<NamespacedId>(channelCount)
        repeat(channelCount) {
            val channel = NamespacedId.parse(input.readText(128))
            // Channels follow the same strict ascending rule as packages, so duplicate channels
            // are rejected.
            channels.lastOrNull()?.takeIf { it >= channel }?.let { throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer received channels are not strictly sorted") }
            channels += channel
        }
        input.ensureFullyConsumed()
        return decodeContract("profile offer") { SyncProfileOffer(profileId, fingerprint, packages, entries, channels) }
    }

    /**
     * Each missing entry takes 10 bytes (2 for the index, 4 for the chunk size, 4 for the durable
     * contiguous chunk count) after a 2-byte count.
     */
    fun encodeInventory(value: SyncInventory): Binary {
        val output = BoundedOutput(2 + value.missing.size * 10)
        output.writeU16(value.missing.size)
        value.missing.forEach { output.writeU16(it.entryIndex).writeU32(it.chunkSize).writeU32(it.durableContiguousChunks) }
        return output.toBinary()
    }

    fun decodeInventory(payload: Binary): SyncInventory {
        // 30672 = 2 + 3067 × 10, the largest inventory the count check below accepts.
        val input = BoundedInput.wrapOwned(payload, 30672)
        val count = input.readU16()
        if (count > 3067) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Inventory exceeds one frame")
        val entries = ArrayList<SyncInventoryEntry>(count)
        // Kotlin evaluates constructor arguments left to right, so the three reads follow wire
        // order, and the chunk size has to pass checkedLength against 24576 before the entry is
        // built.
        repeat(count) { entries += decodeContract("profile inventory entry") { SyncInventoryEntry(input.readU16(), BoundedInput.checkedLength(input.readU32(), 24576, "inventory chunk size"), input.readU32()) } }
        input.ensureFullyConsumed()
        return decodeContract("profile inventory") { SyncInventory(entries) }
    }

    fun encodePlan(value: SyncPlan): Binary {
        // Plans use the same 10-byte entry layout as inventories, with the starting chunk as the
        // third field.
        val output = BoundedOutput(2 + value.transfer.size * 10)
        output.writeU16(value.transfer.size)
        value.transfer.forEach { output.writeU16(it.entryIndex).writeU32(it.chunkSize).writeU32(it.startChunk) }
        return output.toBinary()
    }

    fun decodePlan(payload: Binary): SyncPlan {
        val input = BoundedInput.wrapOwned(payload, 30672)
        val count = input.readU16()
        if (count > 3067) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Plan exceeds one frame")
        val entries = ArrayList<SyncPlanEntry>(count)
        repeat(count) { entries += decodeContract("profile plan entry") { SyncPlanEntry(input.readU16(), BoundedInput.checkedLength(input.readU32(), 24576, "plan chunk size"), input.readU32()) } }
        input.ensureFullyConsumed()
        return decodeContract("profile plan") { SyncPlan(entries) }
    }

    /**
     * 34 bytes: 2 for the entry index and 32 for the digest.
     */
    fun encodeBlobCommit(value: SyncBlobCommit): Binary =
        BoundedOutput(34).writeU16(value.entryIndex).writeDigest(value.digest).toBinary()

    fun decodeBlobCommit(payload: Binary): SyncBlobCommit {
        val input = BoundedInput.wrapOwned(payload, 34)
        val index = input.readU16()
        val digest = input.readDigest()
        input.ensureFullyConsumed()
        return SyncBlobCommit(index, digest)
    }

    /**
     * 3 bytes: the entry index, then the status ordinal that SyncCommitStatus.fromWire reads back.
     */
    fun encodeBlobCommitResult(value: SyncBlobCommitResult): Binary {
        val output = BoundedOutput(3)
        output.writeU16(value.entryIndex)
        output.writeU8(value.status.ordinal)
        return output.toBinary()
    }

    fun decodeBlobCommitResult(payload: Binary): SyncBlobCommitResult {
        val input = BoundedInput.wrapOwned(payload, 3)
        val index = input.readU16()
        val status = SyncCommitStatus.fromWire(input.readU8())
        input.ensureFullyConsumed()
        return SyncBlobCommitResult(index, status)
    }

    /**
     * The payload is the 32-byte fingerprint and nothing else.
     */
    fun encodeActivate(value: SyncActivate): Binary = BoundedOutput(32).writeDigest(value.profileFingerprint).toBinary()
    fun decodeActivate(payload: Binary): SyncActivate {
        val input = BoundedInput.wrapOwned(payload, 32)
        val digest = input.readDigest()
        input.ensureFullyConsumed()
        return SyncActivate(digest)
    }

    fun encodeActivateResult(value: SyncActivateResult): Binary {
        // 1539 = 1 status byte + 2 + 1536 bytes for the diagnostic text.
        val output = BoundedOutput(1539)
        output.writeU8(value.status.ordinal)
        output.writeText(value.diagnostic, 1536)
        return output.toBinary()
    }

    fun decodeActivateResult(payload: Binary): SyncActivateResult {
        val input = BoundedInput.wrapOwned(payload, 1539)
        val status = SyncActivationStatus.fromWire(input.readU8())
        val diagnostic = input.readText(1536)
        input.ensureFullyConsumed()
        return decodeContract("activation result") { SyncActivateResult(status, diagnostic) }
    }

    fun encodeError(value: SyncError): Binary {
        val output = BoundedOutput(ERROR_ENCODED_MAX_BYTES)
        // The code travels by its enum name and is looked up with valueOf on decode, so renaming a
        // ProtocolErrorCode constant changes the wire form, while reordering the constants does
        // not.
        output.writeText(value.code.name, ERROR_CODE_MAX_UTF8_BYTES)
        output.writeU8(if (value.retryable) 1 else 0)
        output.writeText(value.diagnostic, 1536)
        return output.toBinary()
    }

    fun decodeError(payload: Binary): SyncError {
        val input = BoundedInput.wrapOwned(payload, ERROR_ENCODED_MAX_BYTES)
        val codeText = input.readText(ERROR_CODE_MAX_UTF8_BYTES)
        val code = try { ProtocolErrorCode.valueOf(codeText) } catch (error: IllegalArgumentException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown protocol error code $codeText", error)
        }
        // Only 0 and 1 are accepted, so any other byte makes the frame BAD_FRAME.
        val retryable = when (val flag = input.readU8()) {
            0 -> false
            1 -> true
            else -> throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid retryable flag $flag")
        }
        val diagnostic = input.readText(1536)
        input.ensureFullyConsumed()
        return decodeContract("error payload") { SyncError(code, retryable, diagnostic) }
    }

    /**
     * Wraps model construction so that a failed constructor check becomes a BAD_FRAME naming the
     * label, with the original exception kept as the cause. Exceptions of other types pass through
     * unchanged.
     */
    private inline fun <T> decodeContract(label: String, decode: () -> T): T {
        try {
            return decode()
        } catch (error: IllegalArgumentException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid $label", error)
        }
    }

    private const val ERROR_CODE_MAX_UTF8_BYTES = 64
    /**
     * 1605 = 2 + 64 for the code name, 1 for the retryable flag, and 2 + 1536 for the diagnostic.
     */
    private const val ERROR_ENCODED_MAX_BYTES = 1605
}
