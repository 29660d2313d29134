// Stand-in for the game's ClientConfigurationPacketListenerImpl (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.SimplePacket;
import net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {
    public ClientConfigurationPacketListenerImpl(Minecraft minecraft, Connection connection, ServerData serverData, Screen postDisconnectScreen) {
        super(minecraft, connection, serverData, postDisconnectScreen);
        ClientNetworkingImpl.configurationStarted(this);
    }

    private final RegistryDataCollector registryDataCollector = new RegistryDataCollector();

    public void handleUpdateTags(ClientboundUpdateTagsPacket packet) {
        registryDataCollector.appendTags(packet.tags());
    }

    public void handleConfigurationFinished(ClientboundFinishConfigurationPacket packet) {
        registryDataCollector.collectGameRegistries();
        ClientNetworkingImpl.configurationCompleted(this);
        connection.send(new SimplePacket("finish_configuration", ""));
        ClientPacketListener play = new ClientPacketListener(minecraft, connection, serverData, postDisconnectScreen);
        connection.setListener(play);
        minecraft.connection = play;
        // This stub creates the level as soon as configuration ends; in the game it is made later,
        // when the play-phase login packet arrives.
        minecraft.level = new ClientLevel();
        System.out.println("[game] joined " + (serverData != null ? serverData.ip : connection.getRemoteAddress()));
        ClientNetworkingImpl.playStarted(play);
        minecraft.gui.setScreen(null);
    }
}
