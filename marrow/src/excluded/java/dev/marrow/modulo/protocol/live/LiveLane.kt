/*
 * Defines the two message shapes of the live content lane, their size limits and their wire
 * codecs. A sender builds a SurfacePush or DataChunk, and its init block rejects bad geometry or
 * ranges. Each codec writes the fields in a fixed order. Decoding reads them back in that same
 * order, with a cap on each field, and then goes through the same constructor, so decoded values
 * must pass the same checks. The two channel keys bind each codec to its channel name.
 */
package dev.marrow.modulo.protocol.live

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.channel
import dev.marrow.modulo.common.content.ContentKey

/**
 * The live content lane: ARGB surface frames and data chunks at a content key.
 */
object LiveLane {

    /** Largest edge of a surface and the per-frame pixel budget. */
    const val MAXIMUM_DIMENSION = 1024
    const val MAXIMUM_REGION_PIXELS = 6_000
    /**
     * MAXIMUM_BLOB_BYTES caps a whole payload, while MAXIMUM_MESSAGE_BYTES caps one chunk on
     * decode. A full 262,144-byte blob therefore needs at least 9 chunks.
     */
    const val MAXIMUM_BLOB_BYTES = 262_144
    const val MAXIMUM_MESSAGE_BYTES = 30_000

    /** Each extension may keep only this many surface keys live. */
    const val MAXIMUM_SURFACES_PER_EXTENSION = 64
    const val MAXIMUM_KEYS_PER_EXTENSION = 128

    const val SURFACES_CHANNEL = "modulo:surfaces/v1"
    const val DATA_CHANNEL = "modulo:livedata/v1"
    const val RUNTIME_PACKAGE = "modulo:runtime"

    // Lazy so the codecs below are initialized before the keys are built.
    val SURFACES_KEY: ChannelKey<SurfacePush> by lazy { channel(SURFACES_CHANNEL, SURFACE_PUSH, 30_000) }
    val DATA_KEY: ChannelKey<DataChunk> by lazy { channel(DATA_CHANNEL, DATA_CHUNK, 30_000) }

    /** The identity the runtime itself uses on the live lane for the given slice. */
    fun runtimeIdentity(slice: TargetSlice): ExtensionIdentity =
        ExtensionIdentity(
            PackageId(RUNTIME_PACKAGE),
            BuildId("live-lane"),
            Sha256.of(RUNTIME_PACKAGE.toByteArray()),
            slice,
        )

    /** One rectangular region of a surface's pixels. */
    data class SurfacePush(
        val key: ContentKey,
        val surfaceWidth: Int,
        val surfaceHeight: Int,
        val x: Int,
        val y: Int,
        val regionWidth: Int,
        val regionHeight: Int,
        val argb: IntArray,
    ) {
        init {
            require(surfaceWidth in 1..MAXIMUM_DIMENSION && surfaceHeight in 1..MAXIMUM_DIMENSION) {
                "surface dimensions must be in 1..$MAXIMUM_DIMENSION"
            }
            require(regionWidth >= 1 && regionHeight >= 1) { "region must be non-empty" }
            require(x >= 0 && y >= 0) { "region origin must be non-negative" }
            // Widening to Long keeps the sum from overflowing. Example: on a 100-wide surface,
            // x=90 with width 20 gives 110 > 100 and is rejected.
            require(x.toLong() + regionWidth <= surfaceWidth && y.toLong() + regionHeight <= surfaceHeight) {
                "region escapes the surface"
            }
            require(argb.size == regionWidth * regionHeight) {
                "argb carries ${argb.size} pixels for a ${regionWidth}x$regionHeight region"
            }
            // This is checked after the size match, so the budget bounds the region's area, for
            // example 80x75 = 6,000 passes and 80x76 fails.
            require(argb.size <= MAXIMUM_REGION_PIXELS) { "region exceeds $MAXIMUM_REGION_PIXELS pixels per push frame" }
        }

        // A data class compares IntArray by reference, so equality is redefined to compare the
        // pixel contents.
        override fun equals(other: Any?): Boolean = other is SurfacePush &&
            key == other.key && surfaceWidth == other.surfaceWidth &&
            surfaceHeight == other.surfaceHeight && x == other.x && y == other.y &&
            regionWidth == other.regionWidth && regionHeight == other.regionHeight &&
            argb.contentEquals(other.argb)

        // Only key and pixel contents feed the hash. Pushes that are equal share both, so the hash
        // stays consistent with equals.
        override fun hashCode(): Int = key.hashCode() * 31 + argb.contentHashCode()
    }

    /** One slice of a byte payload at a content key. */
    data class DataChunk(
        val key: ContentKey,
        val totalBytes: Int,
        val offset: Int,
        val bytes: ByteArray,
    ) {
        init {
            require(totalBytes in 1..MAXIMUM_BLOB_BYTES) { "payload must be 1..$MAXIMUM_BLOB_BYTES bytes" }
            require(offset in 0 until totalBytes) { "offset escapes the payload" }
            // With totalBytes 1000, a chunk at offset 900 may carry at most 100 bytes. A 200-byte
            // chunk there fails.
            require(bytes.isNotEmpty() && offset + bytes.size <= totalBytes) { "chunk escapes the payload" }
        }

        override fun equals(other: Any?): Boolean = other is DataChunk &&
            key == other.key && totalBytes == other.totalBytes && offset == other.offset &&
            bytes.contentEquals(other.bytes)

        /**
         * This is built from key and offset, which equal chunks always share, so it agrees with
         * equals without hashing the bytes.
         */
        override fun hashCode(): Int = key.hashCode() * 31 + offset
    }

    val SURFACE_PUSH: Codec<SurfacePush> = object : Codec<SurfacePush> {
        override fun encode(value: SurfacePush, output: BoundedOutput) {
            output.writeString(value.key.value)
            output.writeVarInt(value.surfaceWidth)
            output.writeVarInt(value.surfaceHeight)
            output.writeVarInt(value.x)
            output.writeVarInt(value.y)
            output.writeVarInt(value.regionWidth)
            output.writeVarInt(value.regionHeight)
            // The pixel count is written separately from the region size. On decode the
            // constructor checks that the two agree.
            output.writeVarInt(value.argb.size)
            value.argb.forEach(output::writeInt)
        }

        override fun decode(input: BoundedInput): SurfacePush {
            // Each readVarInt cap bounds one field only. Rules that span fields, such as a region
            // fitting its surface, are left to the constructor.
            val key = ContentKey(input.readUtf8(194))
            val surfaceWidth = input.readVarInt(MAXIMUM_DIMENSION)
            val surfaceHeight = input.readVarInt(MAXIMUM_DIMENSION)
            val x = input.readVarInt(MAXIMUM_DIMENSION)
            val y = input.readVarInt(MAXIMUM_DIMENSION)
            val regionWidth = input.readVarInt(MAXIMUM_DIMENSION)
            val regionHeight = input.readVarInt(MAXIMUM_DIMENSION)
            val pixels = input.readVarInt(MAXIMUM_REGION_PIXELS)
            // This reserves four bytes per Int before the array is allocated.
            input.reserveDecodedAllocation(pixels * 4)
            val argb = IntArray(pixels) { input.readInt() }
            return SurfacePush(key, surfaceWidth, surfaceHeight, x, y, regionWidth, regionHeight, argb)
        }
    }

    val DATA_CHUNK: Codec<DataChunk> = object : Codec<DataChunk> {
        override fun encode(value: DataChunk, output: BoundedOutput) {
            output.writeString(value.key.value)
            output.writeVarInt(value.totalBytes)
            output.writeVarInt(value.offset)
            output.writeVarInt(value.bytes.size)
            output.writeBytes(value.bytes)
        }

        override fun decode(input: BoundedInput): DataChunk {
            val key = ContentKey(input.readUtf8(194))
            val totalBytes = input.readVarInt(MAXIMUM_BLOB_BYTES)
            val offset = input.readVarInt(MAXIMUM_BLOB_BYTES)
            // The chunk length is capped by the message limit rather than the blob limit.
            val size = input.readVarInt(MAXIMUM_MESSAGE_BYTES)
            input.reserveDecodedAllocation(size)
            return DataChunk(key, totalBytes, offset, input.readBytes(size))
        }
    }
}
