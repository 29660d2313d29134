/*
 * Carries the raw bytes of one backend-channel frame as a custom packet payload. The codec writes
 * the bytes with no length prefix and, when reading, takes every byte left in the buffer.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload

/** Opaque carrier for one backend-authority frame. */
class ModuloBackendPayload(val bytes: ByteArray) : CustomPacketPayload {
    init {
        // The limit is 30 * 1024 - 1 = 30719 bytes, and the same check guards both construction
        // and decoding.
        require(bytes.size <= 30 * 1024 - 1) { "modulo:backend payload exceeds 30719 bytes" }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        val ID = ModuloAuthorityChannels.BACKEND
        @JvmField val TYPE = CustomPacketPayload.Type<ModuloBackendPayload>(ID)
        @JvmField val CODEC = StreamCodec.of<FriendlyByteBuf, ModuloBackendPayload>(
            { buffer, payload -> buffer.writeBytes(payload.bytes) },
            { buffer ->
                val length = buffer.readableBytes()
                // With no length prefix, the frame length is whatever is readable, and it is
                // checked before the array is allocated.
                require(length <= 30 * 1024 - 1) { "modulo:backend payload exceeds 30719 bytes" }
                ByteArray(length).also(buffer::readBytes).let(::ModuloBackendPayload)
            },
        )
    }
}
