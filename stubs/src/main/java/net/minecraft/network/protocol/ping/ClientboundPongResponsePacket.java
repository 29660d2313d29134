// Stand-in for the game's ClientboundPongResponsePacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.ping;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;

public record ClientboundPongResponsePacket(long time) implements Packet<ClientStatusPacketListener> {
    @Override
    public String name() {
        return "pong";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(Long.toString(time));
    }

    @Override
    public void handle(ClientStatusPacketListener listener) {
        listener.handlePongResponse(this);
    }
}
