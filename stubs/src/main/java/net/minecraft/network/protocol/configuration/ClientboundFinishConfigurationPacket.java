// Stand-in for the game's ClientboundFinishConfigurationPacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.configuration;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public final class ClientboundFinishConfigurationPacket implements Packet<ClientConfigurationPacketListenerImpl> {
    public static final ClientboundFinishConfigurationPacket INSTANCE = new ClientboundFinishConfigurationPacket();

    private ClientboundFinishConfigurationPacket() {
    }

    @Override
    public String name() {
        return "finish_configuration";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
    }

    @Override
    public void handle(ClientConfigurationPacketListenerImpl listener) {
        listener.handleConfigurationFinished(this);
    }
}
