// Stand-in for the game's CustomPayloadPacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.common;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** {@code minecraft:custom_payload} in either direction: the channel, then the payload's bytes. */
public record CustomPayloadPacket(CustomPacketPayload payload, byte[] bytes) implements Packet<ClientCommonPacketListenerImpl> {
    @Override
    public String name() {
        return "custom_payload";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeIdentifier(payload.type().id());
        buffer.writeBytes(bytes);
    }

    @Override
    public void handle(ClientCommonPacketListenerImpl listener) {
        listener.handleCustomPayload(this);
    }
}
