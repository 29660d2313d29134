// Stand-in for Fabric API's ClientConfigurationNetworking (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {
    private ClientConfigurationNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, ConfigurationPayloadHandler<T> handler) {
        // Stores a handler for any channel and refuses only a duplicate, with false; Fabric API
        // throws IllegalArgumentException when no payload type is registered for the channel.
        return ClientNetworkingImpl.CONFIGURATION_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static ConfigurationPayloadHandler<?> unregisterGlobalReceiver(CustomPacketPayload.Type<?> type) {
        return ClientNetworkingImpl.CONFIGURATION_RECEIVERS.remove(type.id());
    }

    /** Whether the server of the connection in configuration said it takes this channel. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        var addon = ClientNetworkingImpl.currentConfigurationAddon();
        if (addon == null) {
            throw new IllegalStateException("Cannot send packets when not in configuration!");
        }
        return addon.canSend(type.id());
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        PacketSender responseSender();

        ClientConfigurationPacketListenerImpl packetListener();
    }
}
