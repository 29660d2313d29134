// Stand-in for Fabric API's ClientNetworkingImpl (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.impl.networking.client;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.RegistrationPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.CustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Fabric API's client networking: one addon per packet listener that sends payloads, tracks the
 * channels the server registered, dispatches received payloads to the global receivers and fires
 * the connection events.
 */
public final class ClientNetworkingImpl {
    public static final Map<Identifier, ClientConfigurationNetworking.ConfigurationPayloadHandler<?>> CONFIGURATION_RECEIVERS = new ConcurrentHashMap<>();
    public static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> PLAY_RECEIVERS = new ConcurrentHashMap<>();

    private static final Map<ClientCommonPacketListenerImpl, Addon> ADDONS = new WeakHashMap<>();
    private static volatile Addon configurationAddon;

    private ClientNetworkingImpl() {
    }

    public static synchronized Addon getAddon(ClientCommonPacketListenerImpl listener) {
        Addon addon = ADDONS.get(listener);
        if (addon == null) {
            throw new IllegalStateException("No networking addon on " + listener);
        }
        return addon;
    }

    public static Addon currentConfigurationAddon() {
        return configurationAddon;
    }

    public static void configurationStarted(ClientConfigurationPacketListenerImpl listener) {
        Addon addon = new Addon(listener, true);
        synchronized (ClientNetworkingImpl.class) {
            ADDONS.put(listener, addon);
        }
        configurationAddon = addon;
        ClientConfigurationConnectionEvents.INIT.invoker().onConfigurationInit(listener, Minecraft.getInstance());
    }

    public static void configurationCompleted(ClientConfigurationPacketListenerImpl listener) {
        ClientConfigurationConnectionEvents.COMPLETE.invoker().onConfigurationComplete(listener, Minecraft.getInstance());
        configurationAddon = null;
    }

    public static void playStarted(ClientPacketListener listener) {
        Addon addon = new Addon(listener, false);
        synchronized (ClientNetworkingImpl.class) {
            addon.serverChannels.addAll(getAddon(configurationListenerOf(listener)).serverChannels);
            ADDONS.put(listener, addon);
        }
        addon.sendPacket(new RegistrationPayload(RegistrationPayload.REGISTER, List.copyOf(PLAY_RECEIVERS.keySet())));
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, addon, Minecraft.getInstance());
    }

    private static ClientCommonPacketListenerImpl configurationListenerOf(ClientPacketListener play) {
        for (Map.Entry<ClientCommonPacketListenerImpl, Addon> entry : ADDONS.entrySet()) {
            if (entry.getValue().configuration && entry.getKey().getConnection() == play.getConnection()) {
                return entry.getKey();
            }
        }
        return play;
    }

    /** Play ends without a disconnect when the server sends the client back to configuration. */
    public static void playEnded(ClientPacketListener listener) {
        synchronized (ClientNetworkingImpl.class) {
            ADDONS.remove(listener);
        }
    }

    public static void disconnected(ClientCommonPacketListenerImpl listener) {
        Addon addon;
        synchronized (ClientNetworkingImpl.class) {
            addon = ADDONS.remove(listener);
        }
        if (addon == null) {
            return;
        }
        if (listener instanceof ClientConfigurationPacketListenerImpl configuration) {
            if (configurationAddon == addon) {
                configurationAddon = null;
            }
            ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(configuration, Minecraft.getInstance());
        } else if (listener instanceof ClientPacketListener play) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(play, Minecraft.getInstance());
        }
    }

    /**
     * Each receiver is called right away, on the thread that called this method, while Fabric API
     * runs configuration and play payload handlers on the client thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(ClientCommonPacketListenerImpl listener, Identifier channel, byte[] bytes) {
        Addon addon;
        synchronized (ClientNetworkingImpl.class) {
            addon = ADDONS.get(listener);
        }
        if (addon == null) {
            return;
        }
        if (channel.equals(RegistrationPayload.REGISTER.id())) {
            addon.serverChannels.addAll(RegistrationPayload.decode(RegistrationPayload.REGISTER, bytes).channels());
            if (addon.configuration && !addon.started) {
                addon.started = true;
                addon.sendPacket(new RegistrationPayload(RegistrationPayload.REGISTER, List.copyOf(CONFIGURATION_RECEIVERS.keySet())));
                ClientConfigurationConnectionEvents.START.invoker().onConfigurationStart((ClientConfigurationPacketListenerImpl) listener, Minecraft.getInstance());
            }
            return;
        }
        PayloadTypeRegistry<FriendlyByteBuf> types = addon.configuration ? PayloadTypeRegistry.clientboundConfiguration() : PayloadTypeRegistry.clientboundPlay();
        StreamCodec codec = types.get(channel);
        if (codec == null) {
            return;
        }
        CustomPacketPayload payload = (CustomPacketPayload) codec.decode(new FriendlyByteBuf(bytes));
        Minecraft client = Minecraft.getInstance();
        if (addon.configuration) {
            ClientConfigurationNetworking.ConfigurationPayloadHandler handler = CONFIGURATION_RECEIVERS.get(channel);
            if (handler != null) {
                ClientConfigurationPacketListenerImpl configuration = (ClientConfigurationPacketListenerImpl) listener;
                handler.receive(payload, new ClientConfigurationNetworking.Context() {
                    public Minecraft client() { return client; }
                    public PacketSender responseSender() { return addon; }
                    public ClientConfigurationPacketListenerImpl packetListener() { return configuration; }
                });
            }
        } else {
            ClientPlayNetworking.PlayPayloadHandler handler = PLAY_RECEIVERS.get(channel);
            if (handler != null) {
                handler.receive(payload, new ClientPlayNetworking.Context() {
                    public Minecraft client() { return client; }
                    public PacketSender responseSender() { return addon; }
                });
            }
        }
    }

    /** The networking addon of one packet listener; it is that listener's packet sender. */
    public static final class Addon implements PacketSender {
        private final ClientCommonPacketListenerImpl listener;
        private final boolean configuration;
        private final Set<Identifier> serverChannels = ConcurrentHashMap.newKeySet();
        private volatile boolean started;

        Addon(ClientCommonPacketListenerImpl listener, boolean configuration) {
            this.listener = listener;
            this.configuration = configuration;
        }

        public boolean canSend(Identifier channel) {
            return serverChannels.contains(channel);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void sendPacket(CustomPacketPayload payload) {
            byte[] bytes;
            if (payload instanceof RegistrationPayload registration) {
                bytes = registration.encode();
            } else {
                PayloadTypeRegistry<FriendlyByteBuf> types = configuration ? PayloadTypeRegistry.serverboundConfiguration() : PayloadTypeRegistry.serverboundPlay();
                StreamCodec codec = types.get(payload.type().id());
                if (codec == null) {
                    throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered for sending");
                }
                FriendlyByteBuf buffer = new FriendlyByteBuf();
                codec.encode(buffer, payload);
                bytes = buffer.toByteArray();
            }
            listener.getConnection().send(new CustomPayloadPacket(payload, bytes));
        }
    }
}
