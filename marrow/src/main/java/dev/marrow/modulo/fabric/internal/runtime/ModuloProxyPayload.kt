package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

/** One opaque record on the modulo:proxy authority channel, at most 30719 bytes. */
internal class ModuloProxyPayload(val bytes: ByteArray) : CustomPacketPayload {
    init {
        // Checked on construction, so an oversized outgoing frame fails before the codec writes
        // anything.
        require(bytes.size <= 30719) { "modulo:proxy payload exceeds 30719 bytes" }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    companion object {
        /** The channel identifier. */
        val ID: Identifier = ModuloAuthorityChannels.PROXY

        /** The payload type, deriving its wire identifier from [ID]. */
        @JvmField
        val TYPE = CustomPacketPayload.Type<ModuloProxyPayload>(ID)

        /**
         * The codec: the whole remaining buffer is the record. A larger buffer than the channel
         * ceiling fails decoding.
         */
        @JvmField
        val CODEC: StreamCodec<FriendlyByteBuf, ModuloProxyPayload> = StreamCodec.of(
            { buffer, payload -> buffer.writeBytes(payload.bytes) },
            { buffer ->
                val length = buffer.readableBytes()
                // Checked before allocating, so an oversized buffer never gets an array of its
                // length.
                require(length <= 30719) { "modulo:proxy payload exceeds 30719 bytes" }
                // Consumes every readable byte; an empty buffer yields an empty record.
                ByteArray(length).also { buffer.readBytes(it) }
                    .let(::ModuloProxyPayload)
            },
        )
    }
}
