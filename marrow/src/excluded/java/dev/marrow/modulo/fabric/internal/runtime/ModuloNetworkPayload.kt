/*
 * Wraps raw bytes as a Minecraft custom packet payload on the ModuloAuthorityChannels.NETWORK
 * channel. The codec writes the array with no length prefix, and the decoder reads every byte left
 * in the buffer, so a payload must be the whole packet body. Both the constructor and the decoder
 * cap the size at 30,719 bytes.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier

/** Opaque bytes carried on the Modulo network channel. */
public class ModuloNetworkPayload(public val bytes: ByteArray): CustomPacketPayload {
    init {
        require(bytes.size <= 30_719) { "modulo:network payload exceeds 30719 bytes" }
    }

    override fun type(): CustomPacketPayload.Type<out CustomPacketPayload> = TYPE

    public companion object {
        public val ID: Identifier = ModuloAuthorityChannels.NETWORK
        @JvmField
        public val TYPE: CustomPacketPayload.Type<ModuloNetworkPayload> = CustomPacketPayload.Type(ID)
        @JvmField
        public val CODEC: StreamCodec<FriendlyByteBuf, ModuloNetworkPayload> = StreamCodec.of(
            { buffer, payload -> buffer.writeBytes(payload.bytes) },
            { buffer ->
                val length = buffer.readableBytes()
                // The length is checked before the array is allocated, so an oversized packet
                // fails without a large buffer being created.
                require(length <= 30_719) { "modulo:network payload exceeds 30719 bytes" }
                ByteArray(length).also(buffer::readBytes).let(::ModuloNetworkPayload)
            },
        )
    }
}
