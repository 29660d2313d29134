// Stand-in for the game's ClientCommonPacketListenerImpl (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.SimplePacket;
import net.minecraft.network.protocol.common.CustomPayloadPacket;

public abstract class ClientCommonPacketListenerImpl implements PacketListener, Consumer<SimplePacket> {
    protected final Minecraft minecraft;
    protected final Connection connection;
    protected final ServerData serverData;
    protected final Screen postDisconnectScreen;

    protected ClientCommonPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData, Screen postDisconnectScreen) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
        this.postDisconnectScreen = postDisconnectScreen;
    }

    public Connection getConnection() {
        return connection;
    }

    public void handleCustomPayload(CustomPayloadPacket packet) {
        ClientNetworkingImpl.receive(this, packet.payload().type().id(), packet.bytes());
    }

    @Override
    public void accept(SimplePacket packet) {
        if (packet.name().equals("disconnect")) {
            connection.disconnect(Component.literal(packet.text()));
        }
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        ClientNetworkingImpl.disconnected(this);
        // The title is fixed text and the transfer flag is always false in this stub; the game
        // shows a translated lost-connection title and passes whether the server is transferring
        // the client.
        minecraft.disconnect(new DisconnectedScreen(postDisconnectScreen, Component.literal("Disconnected"), details.reason()), false);
    }
}
