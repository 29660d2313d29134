// Stand-in for the game's ClientStatusPacketListener (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.status;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

public interface ClientStatusPacketListener extends PacketListener {
    void handleStatusResponse(ClientboundStatusResponsePacket packet);

    void handlePongResponse(ClientboundPongResponsePacket packet);
}
