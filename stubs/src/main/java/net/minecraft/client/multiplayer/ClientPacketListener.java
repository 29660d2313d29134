// Stand-in for the game's ClientPacketListener (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.SimplePacket;

public class ClientPacketListener extends ClientCommonPacketListenerImpl {
    public ClientPacketListener(Minecraft minecraft, Connection connection, ServerData serverData, Screen postDisconnectScreen) {
        super(minecraft, connection, serverData, postDisconnectScreen);
    }

    @Override
    public void accept(SimplePacket packet) {
        if (packet.name().equals("start_configuration")) {
            handleConfigurationStart(packet);
        } else {
            super.accept(packet);
        }
    }

    /** The server sends the client back to configuration: the level goes, a configuration listener takes over. */
    public void handleConfigurationStart(SimplePacket packet) {
        ClientNetworkingImpl.playEnded(this);
        minecraft.level = null;
        minecraft.connection = null;
        minecraft.gui.setScreen(new ServerReconfigScreen(Component.translatable("connect.reconfiguring"), connection));
        connection.send(new SimplePacket("configuration_acknowledged", ""));
        connection.setListener(new ClientConfigurationPacketListenerImpl(minecraft, connection, serverData, postDisconnectScreen));
    }
}
