/*
 * Converts the profile sync messages between model objects and binary payloads: offer, inventory,
 * plan, blob commit and its result, activation and its result, and error. Each encoder sizes a
 * BoundedOutput up front and writes its fields in a fixed order. Each matching decoder wraps the
 * payload with a byte cap, reads the same fields in the same order, and checks counts and ranges.
 * It then calls ensureFullyConsumed, so trailing bytes are rejected. Field order is the only
 * framing, so each encoder and its decoder must change together.
 */
package dev.marrow.modulo.protocol.client

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.protocol.Binary
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.ProtocolErrorCode
import dev.marrow.modulo.protocol.ProtocolException
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput
import dev.marrow.modulo.protocol.validation.Utf8Text

internal object ProfileSyncCodec {

    fun encodeOffer(value: SyncProfileOffer): Binary {
        // The 3 is the phase byte plus the profile ID's two-byte length prefix. The 32 is the
        // fingerprint digest, and the 2 is the package count.
        var bytes = 3 +
            Utf8Text.strictEncodedLength(value.profileId, 128) +
            32 + 2
        for (identity in value.packages) {
            // Each package is three texts, each behind a two-byte length prefix. addExact throws
            // ArithmeticException on int overflow instead of wrapping to a small size.
            bytes = Math.addExact(bytes, 2 +
                Utf8Text.strictEncodedLength(identity.packageId.value, 129) + 2 +
                Utf8Text.strictEncodedLength(identity.buildId.value, 128) + 2 +
                Utf8Text.strictEncodedLength(identity.artifactBasename, 255))
        }
        // Each entry: kind byte, package index, digest, size.
        bytes = Math.addExact(
            bytes,
            2 + value.entries.size * (1 + 2 + 32 + 8),
        )
        // This is the same cap decodeOffer passes to wrapOwned, so an offer larger than the
        // decoder could read is refused at encode time.
        if (bytes > 1048576) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Encoded profile offer exceeds 1048576 bytes")
        }
        return BoundedOutput(bytes).apply {
            writeU8(ProfilePhase.ROUTE.wire)
            writeText(value.profileId, 128)
            writeDigest(value.profileFingerprint)
            writeU16(value.packageCount)
            for (identity in value.packages) {
                writeText(identity.packageId.value, 129)
                writeText(identity.buildId.value, 128)
                writeText(identity.artifactBasename, 255)
            }
            writeU16(value.entries.size)
            for (entry in value.entries) {
                // The kind goes on the wire as its enum ordinal, so reordering the SyncBlobKind
                // constants changes the bytes sent.
                writeU8(entry.kind.ordinal)
                // 0xFFFF marks an entry with no package, and decodeOffer maps it back to null. A
                // real package index therefore cannot be 0xFFFF.
                writeU16(entry.packageIndex ?: 0xFFFF)
                writeDigest(entry.digest)
                writeU64Bits(entry.size)
            }
        }.toBinary()
    }

    fun decodeOffer(payload: Binary): SyncProfileOffer {
        val input = BoundedInput.wrapOwned(payload, 1048576)
        val phase = input.readU8()
        // Any phase byte other than ROUTE fails, even before the rest of the frame is read.
        if (phase != ProfilePhase.ROUTE.wire) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer phase $phase is reserved; this release accepts only ROUTE")
        }
        val profileId = input.readText(128)
        val fingerprint = input.readDigest()
        val packageCount = input.readU16()
        // The count is checked before it is used as the ArrayList capacity, so a hostile count
        // cannot force a large allocation.
        if (packageCount > 128) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Offer has too many packages")
        }
        val identities = ArrayList<SyncPackageIdentity>(packageCount)
        repeat(packageCount) {
            val packageId = try {
                PackageId(input.readText(129))
            } catch (cause: IllegalArgumentException) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid package ID", cause)
            }
            val buildId = try {
                BuildId(input.readText(128))
            } catch (cause: IllegalArgumentException) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid build ID", cause)
            }
            val artifact = input.readText(255)
            val identity = try {
                SyncPackageIdentity(packageId, buildId, artifact)
            } catch (cause: IllegalArgumentException) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer has an invalid host artifact basename", cause)
            }
            // Each identity must compare greater than the previous one. For example, the order a,
            // c, b fails at b, and a repeated identity fails because it compares equal.
            if (identities.lastOrNull()?.let { it >= identity } == true) {
                throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Offer packages are not strictly sorted by package ID")
            }
            identities += identity
        }
        val entryCount = input.readU16()
        // The count is capped before it sizes the list. At 3067 entries of 43 bytes each, the
        // entry block is 131,883 bytes including its count.
        if (entryCount > 3067) {
            throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Offer has too many blobs")
        }
        val entries = ArrayList<SyncBlobEntry>(entryCount)
        repeat(entryCount) {
            val kind = SyncBlobKind.fromWire(input.readU8())
            // The 0xFFFF sentinel written by encodeOffer becomes null here.
            val packageIndex = input.readU16().let { if (it == 0xFFFF) null else it }
            val digest = input.readDigest()
            val size = input.readU64Bits()
            // Zero-length blobs and blobs over 134,217,728 bytes are rejected. A read with the top
            // bit set is a negative Long, so it also falls outside the range.
            if (size !in 1L..134_217_728L) {
                throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Blob size is outside its bound")
            }
            entries += decodeContract("profile blob entry") { SyncBlobEntry(kind, packageIndex, digest, size) }
        }
        input.ensureFullyConsumed()
        // Whole-offer checks in the SyncProfileOffer constructor surface as BAD_FRAME rather than
        // IllegalArgumentException.
        return decodeContract("profile offer") { SyncProfileOffer(profileId, fingerprint, identities, entries) }
    }

    fun encodeInventory(value: SyncInventory): Binary {
        // Each missing entry is 10 bytes: a u16 entry index, a u32 chunk size and a u32 count of
        // durable contiguous chunks.
        val bytes = 2 + value.missing.size * (2 + 4 + 4)
        return BoundedOutput(bytes).apply {
            writeU16(value.missing.size)
            for (entry in value.missing) writeU16(entry.entryIndex).writeU32(entry.chunkSize).writeU32(entry.durableContiguousChunks)
        }.toBinary()
    }

    fun decodeInventory(payload: Binary): SyncInventory {
        // The cap is 2 + 3067 * 10 = 30672, exactly the largest inventory that passes the count
        // check below.
        val input = BoundedInput.wrapOwned(payload, 30672)
        val count = input.readU16()
        if (count > 3067) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Inventory is unbounded")
        val values = ArrayList<SyncInventoryEntry>(count)
        repeat(count) {
            // The three reads run inside the constructor call, left to right, which matches the
            // wire order of index, chunk size and chunk count.
            values += decodeContract("profile inventory entry") {
                SyncInventoryEntry(
                    input.readU16(),
                    input.readU32().let { BoundedInput.checkedLength(it, 24576, "inventory chunk size") },
                    input.readU32(),
                )
            }
        }
        input.ensureFullyConsumed()
        return decodeContract("profile inventory") { SyncInventory(values) }
    }

    /**
     * The plan uses the inventory's 10-byte layout, except that the third field is the chunk to
     * start sending from.
     */
    fun encodePlan(value: SyncPlan): Binary = BoundedOutput(2 + value.transfer.size * 10).apply {
        writeU16(value.transfer.size)
        for (entry in value.transfer) writeU16(entry.entryIndex).writeU32(entry.chunkSize).writeU32(entry.startChunk)
    }.toBinary()

    fun decodePlan(payload: Binary): SyncPlan {
        // The cap matches decodeInventory, since the layout and entry limit are the same.
        val input = BoundedInput.wrapOwned(payload, 30672)
        val count = input.readU16()
        if (count > 3067) throw ProtocolException(ProtocolErrorCode.LIMIT_EXCEEDED, "Plan is unbounded")
        val values = ArrayList<SyncPlanEntry>(count)
        repeat(count) {
            values += decodeContract("profile plan entry") {
                SyncPlanEntry(input.readU16(), input.readU32().let { BoundedInput.checkedLength(it, 24576, "plan chunk size") }, input.readU32())
            }
        }
        input.ensureFullyConsumed()
        return decodeContract("profile plan") { SyncPlan(values) }
    }

    fun encodeBlobCommit(value: SyncBlobCommit): Binary = BoundedOutput(2 + 32).apply {
        writeU16(value.entryIndex)
        writeDigest(value.digest)
    }.toBinary()

    fun decodeBlobCommit(payload: Binary): SyncBlobCommit {
        // The payload must be exactly 34 bytes. Shorter input fails on a read, and longer input
        // fails in ensureFullyConsumed.
        val input = BoundedInput.wrapOwned(payload, 2 + 32)
        val index = input.readU16()
        val digest = input.readDigest()
        input.ensureFullyConsumed()
        return SyncBlobCommit(index, digest)
    }

    fun encodeBlobCommitResult(value: SyncBlobCommitResult): Binary = BoundedOutput(3).apply {
        writeU16(value.entryIndex)
        // The status is written as its ordinal, and decodeBlobCommitResult maps it back through
        // SyncCommitStatus.fromWire.
        writeU8(value.status.ordinal)
    }.toBinary()

    fun decodeBlobCommitResult(payload: Binary): SyncBlobCommitResult {
        val input = BoundedInput.wrapOwned(payload, 3)
        val index = input.readU16()
        val status = SyncCommitStatus.fromWire(input.readU8())
        input.ensureFullyConsumed()
        return SyncBlobCommitResult(index, status)
    }

    fun encodeActivate(value: SyncActivate): Binary = BoundedOutput(32).apply {
        writeDigest(value.profileFingerprint)
    }.toBinary()

    fun decodeActivate(payload: Binary): SyncActivate {
        val input = BoundedInput.wrapOwned(payload, 32)
        val digest = input.readDigest()
        input.ensureFullyConsumed()
        return SyncActivate(digest)
    }

    /**
     * The buffer holds at most 1539 bytes: a status byte, then a diagnostic of up to 1536 bytes
     * behind a two-byte length.
     */
    fun encodeActivateResult(value: SyncActivateResult): Binary = BoundedOutput(
        1 + 2 + 1536,
    ).apply {
        writeU8(value.status.ordinal)
        writeText(value.diagnostic, 1536)
    }.toBinary()

    fun decodeActivateResult(payload: Binary): SyncActivateResult {
        val input = BoundedInput.wrapOwned(
            payload,
            1 + 2 + 1536,
        )
        val status = SyncActivationStatus.fromWire(input.readU8())
        val diagnostic = input.readText(1536)
        input.ensureFullyConsumed()
        return decodeContract("activation result") { SyncActivateResult(status, diagnostic) }
    }

    fun encodeError(value: SyncError): Binary = BoundedOutput(
        ERROR_ENCODED_MAX_BYTES,
    ).apply {
        // The code is sent by enum name, not ordinal, so decodeError resolves it with valueOf.
        // Only names the receiver's ProtocolErrorCode defines will decode.
        writeText(value.code.name, ERROR_CODE_MAX_UTF8_BYTES)
        writeU8(if (value.retryable) 1 else 0)
        writeText(value.diagnostic, 1536)
    }.toBinary()

    fun decodeError(payload: Binary): SyncError {
        val input = BoundedInput.wrapOwned(
            payload,
            ERROR_ENCODED_MAX_BYTES,
        )
        val codeName = input.readText(ERROR_CODE_MAX_UTF8_BYTES)
        val code = try {
            ProtocolErrorCode.valueOf(codeName)
        } catch (cause: IllegalArgumentException) {
            throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Unknown protocol error code $codeName", cause)
        }
        // Only 0 and 1 are valid. Any other byte is a malformed frame, not a truthy value.
        val retryable = when (val byte = input.readU8()) {
            0 -> false
            1 -> true
            else -> throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid retryable flag $byte")
        }
        val diagnostic = input.readText(1536)
        input.ensureFullyConsumed()
        return decodeContract("error payload") { SyncError(code, retryable, diagnostic) }
    }

    /**
     * IllegalArgumentException thrown by model constructors becomes a BAD_FRAME ProtocolException
     * carrying the label. Exceptions thrown by BoundedInput reads inside the block pass through
     * unchanged.
     */
    private inline fun <T> decodeContract(label: String, decode: () -> T): T = try {
        decode()
    } catch (cause: IllegalArgumentException) {
        throw ProtocolException(ProtocolErrorCode.BAD_FRAME, "Invalid $label", cause)
    }

    /**
     * This limit is shared by encodeError and decodeError. With it, an error payload is at most 2
     * + 64 + 1 + 2 + 1536 = 1605 bytes.
     */
    private const val ERROR_CODE_MAX_UTF8_BYTES = 64

    // Code text, retryable flag and diagnostic text, each text with a two-byte length prefix.
    private const val ERROR_ENCODED_MAX_BYTES = 2 + ERROR_CODE_MAX_UTF8_BYTES + 1 + 2 + 1536
}
