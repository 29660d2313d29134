// Stand-in for Fabric API's ClientConfigurationConnectionEvents (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/**
 * Holds the configuration-phase events INIT, START, COMPLETE and DISCONNECT. Each invoker passes
 * the handler and the client to every listener the event holds, one after another.
 */
public final class ClientConfigurationConnectionEvents {
    public static final Event<Init> INIT = new Event<>(listeners -> (handler, client) -> {
        for (Init listener : listeners) {
            listener.onConfigurationInit(handler, client);
        }
    });
    public static final Event<Start> START = new Event<>(listeners -> (handler, client) -> {
        for (Start listener : listeners) {
            listener.onConfigurationStart(handler, client);
        }
    });
    public static final Event<Complete> COMPLETE = new Event<>(listeners -> (handler, client) -> {
        for (Complete listener : listeners) {
            listener.onConfigurationComplete(handler, client);
        }
    });
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onConfigurationDisconnect(handler, client);
        }
    });

    private ClientConfigurationConnectionEvents() {
    }

    @FunctionalInterface
    public interface Init {
        void onConfigurationInit(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Start {
        void onConfigurationStart(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigurationDisconnect(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
