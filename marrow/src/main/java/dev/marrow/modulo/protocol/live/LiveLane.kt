/*
 * Defines the runtime's live lane: two channels, each bound to a codec and a shared per-message
 * byte cap, plus the identity the runtime connects under. Both message types check their ranges in
 * their constructors, so the decoders end by building the value and let any inconsistent message
 * throw there. Each codec writes the key string, then varint header fields, then a length-prefixed
 * payload, and decodes in the same order. Before allocating an array, each decoder reserves its
 * size against the input.
 */
package dev.marrow.modulo.protocol.live

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.ChannelKey
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.ExtensionIdentity
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.TargetSlice
import dev.marrow.modulo.common.channel
import dev.marrow.modulo.common.content.ContentKey

/**
 * Modulo's own live lane. Two channels, same runtime package identity:
 *
 * - [SURFACES_CHANNEL] carries rendered frames as [SurfacePush].
 * - [DATA_CHANNEL] carries opaque payloads as [DataChunk], split so no single
 *   message exceeds [MAXIMUM_MESSAGE_BYTES].
 */
object LiveLane {

    const val SURFACES_CHANNEL: String = "modulo:surfaces/v1"
    const val DATA_CHANNEL: String = "modulo:livedata/v1"

    /** Package id of the runtime's own identity. */
    const val RUNTIME_PACKAGE: String = "modulo:runtime"

    /**
     * The runtime's own connection identity: build "live-lane", the tenant's own
     * [slice].
     */
    fun runtimeIdentity(slice: TargetSlice): ExtensionIdentity =
        ExtensionIdentity(
            PackageId(RUNTIME_PACKAGE),
            BuildId("live-lane"),
            slice,
        )

    /** One rendered frame, or a rectangle of it. */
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
        // Sums are taken as Long so a large origin plus width cannot overflow Int. For example, a
        // 100-wide surface accepts x=90 with regionWidth=10 but rejects regionWidth=11.
        init {
            require(surfaceWidth > 0 && surfaceHeight > 0) { "surface dimensions must be positive" }
            require(regionWidth >= 1 && regionHeight >= 1) { "region must be non-empty" }
            require(x >= 0 && y >= 0) { "region origin must be non-negative" }
            require(x.toLong() + regionWidth <= surfaceWidth && y.toLong() + regionHeight <= surfaceHeight) {
                "region escapes the surface"
            }
            // The pixel count must equal the region area: a 4x3 region needs exactly 12 pixels.
            // The product is taken as Long so it cannot wrap.
            require(argb.size.toLong() == regionWidth.toLong() * regionHeight) {
                "argb carries ${argb.size} pixels for a ${regionWidth}x$regionHeight region"
            }
        }

        // Compares the pixel contents, not the array identity.
        override fun equals(other: Any?): Boolean =
            other is SurfacePush && key == other.key && surfaceWidth == other.surfaceWidth &&
                surfaceHeight == other.surfaceHeight && x == other.x && y == other.y &&
                regionWidth == other.regionWidth && regionHeight == other.regionHeight &&
                argb.contentEquals(other.argb)

        // Consistent with equals, because equal pushes share the same key and pixel contents.
        override fun hashCode(): Int = key.hashCode() * 31 + argb.contentHashCode()
    }

    /** A piece of the opaque data payload for [key]. */
    data class DataChunk(
        val key: ContentKey,
        val totalBytes: Int,
        val offset: Int,
        val bytes: ByteArray,
    ) {
        init {
            require(totalBytes > 0) { "payload must be non-empty" }
            require(offset in 0 until totalBytes) { "offset escapes the payload" }
            // Empty chunks are rejected. With totalBytes=100 and offset=90, a chunk may carry at
            // most 10 bytes.
            require(bytes.size != 0 && offset.toLong() + bytes.size <= totalBytes) {
                "chunk escapes the payload"
            }
        }

        // Equality compares the bytes; the hash uses only key and offset.
        override fun equals(other: Any?): Boolean =
            other is DataChunk && key == other.key && totalBytes == other.totalBytes &&
                offset == other.offset && bytes.contentEquals(other.bytes)

        /**
         * Still consistent with equals, because equal chunks share the same key and offset.
         */
        override fun hashCode(): Int = key.hashCode() * 31 + offset
    }

    /** Largest single message on either live channel. */
    const val MAXIMUM_MESSAGE_BYTES: Int = 30000

    /**
     * The lazy delegate defers reading SURFACE_PUSH, which is declared further down, until first
     * access. By then the object's initializers have run.
     */
    val SURFACES_KEY: ChannelKey<SurfacePush> by lazy {
        channel(SURFACES_CHANNEL, SURFACE_PUSH, MAXIMUM_MESSAGE_BYTES)
    }

    val DATA_KEY: ChannelKey<DataChunk> by lazy {
        channel(DATA_CHANNEL, DATA_CHUNK, MAXIMUM_MESSAGE_BYTES)
    }

    /**
     * The field order here must match decode exactly, since neither side writes tags.
     */
    val SURFACE_PUSH: Codec<SurfacePush> = object : Codec<SurfacePush> {
        override fun encode(value: SurfacePush, output: BoundedOutput) {
            output.writeString(value.key.value)
            output.writeVarInt(value.surfaceWidth)
            output.writeVarInt(value.surfaceHeight)
            output.writeVarInt(value.x)
            output.writeVarInt(value.y)
            output.writeVarInt(value.regionWidth)
            output.writeVarInt(value.regionHeight)
            // The pixel count is written explicitly, and decode reads it before allocating the
            // array.
            output.writeVarInt(value.argb.size)
            for (pixel in value.argb) {
                output.writeInt(pixel)
            }
        }

        override fun decode(input: BoundedInput): SurfacePush {
            // The key's length bound is whatever bytes remain in the message.
            val key = ContentKey(input.readUtf8(input.remaining))
            val surfaceWidth = input.readVarInt()
            val surfaceHeight = input.readVarInt()
            val x = input.readVarInt()
            val y = input.readVarInt()
            val regionWidth = input.readVarInt()
            val regionHeight = input.readVarInt()
            // The count is capped at remaining/4 because each pixel takes four bytes. For example,
            // 400 remaining bytes allow at most 100 pixels.
            val pixels = input.readVarInt(input.remaining / 4)
            // Charge the decoded pixel array before allocating it.
            input.reserveDecodedAllocation(pixels * 4)
            val argb = IntArray(pixels) { input.readInt() }
            // The constructor re-checks the geometry, so a count that does not match
            // regionWidth*regionHeight throws here.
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
            val key = ContentKey(input.readUtf8(input.remaining))
            val totalBytes = input.readVarInt()
            val offset = input.readVarInt()
            // The declared size is capped at MAXIMUM_MESSAGE_BYTES before any allocation.
            val size = input.readVarInt(MAXIMUM_MESSAGE_BYTES)
            // Charge the chunk's declared size before reading it.
            input.reserveDecodedAllocation(size)
            // The constructor then rejects a chunk that is empty or that runs past totalBytes.
            return DataChunk(key, totalBytes, offset, input.readBytes(size))
        }
    }
}
