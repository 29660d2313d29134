// Stand-in for the game's ClientHandshakePacketListenerImpl (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.SimplePacket;

/** Login: on {@code login_finished} the connection moves to configuration. */
public class ClientHandshakePacketListenerImpl implements PacketListener, Consumer<SimplePacket> {
    private final Minecraft minecraft;
    private final Connection connection;
    private final ServerData serverData;
    private final Screen parent;

    public ClientHandshakePacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData, Screen parent) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.serverData = serverData;
        this.parent = parent;
    }

    @Override
    public void accept(SimplePacket packet) {
        switch (packet.name()) {
            case "login_finished" -> {
                connection.send(new SimplePacket("login_acknowledged", ""));
                connection.setListener(new ClientConfigurationPacketListenerImpl(minecraft, connection, serverData, parent));
            }
            case "disconnect" -> connection.disconnect(Component.literal(packet.text()));
            // This stub drops every other login packet; the game's login listener also handles
            // encryption, compression, custom queries and cookie requests.
            default -> { }
        }
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        minecraft.gui.setScreen(new DisconnectedScreen(parent, Component.literal("Failed to connect to the server"), details.reason()));
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }
}
