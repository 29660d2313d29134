package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

/** One opaque record on the modulo:server authority channel, at most 30719 bytes. */
internal class ModuloServerPayload(val bytes: ByteArray) : CustomPacketPayload {
    init {
        // Same ceiling as modulo:proxy; a frame of exactly 30719 bytes is accepted, 30720 throws.
        require(bytes.size <= 30719) { "modulo:server payload exceeds 30719 bytes" }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /** The channel identifier. */
        val ID: Identifier = ModuloAuthorityChannels.SERVER

        /** The payload type, deriving its wire identifier from [ID]. */
        @JvmField
        val TYPE = CustomPacketPayload.Type<ModuloServerPayload>(ID)

        /** The codec mirrors [ModuloProxyPayload]. */
        @JvmField
        val CODEC: StreamCodec<FriendlyByteBuf, ModuloServerPayload> = StreamCodec.of(
            { buffer, payload -> buffer.writeBytes(payload.bytes) },
            { buffer ->
                val length = buffer.readableBytes()
                // Rejected before the array is allocated; the constructor would check the length
                // again.
                require(length <= 30719) { "modulo:server payload exceeds 30719 bytes" }
                // The record is the whole remaining buffer, with no length prefix; zero bytes is
                // valid.
                ByteArray(length).also { buffer.readBytes(it) }
                    .let(::ModuloServerPayload)
            },
        )
    }
}
