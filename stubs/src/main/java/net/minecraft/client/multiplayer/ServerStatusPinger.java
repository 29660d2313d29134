// Stand-in for the game's ServerStatusPinger (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;
import net.minecraft.network.protocol.status.ServerboundStatusRequestPacket;
import net.minecraft.server.network.EventLoopGroupHolder;

/** Pings the saved servers for their status (the server list's version, protocol and MOTD). */
public class ServerStatusPinger {
    private final List<Connection> connections = new ArrayList<>();

    /**
     * This stub never calls onPersistentDataChange; the game calls it when the server's icon
     * changes.
     */
    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onPingResult, EventLoopGroupHolder group) throws Exception {
        ServerAddress address = ServerAddress.parseString(data.ip);
        Optional<InetSocketAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(address).map(ResolvedServerAddress::asInetSocketAddress);
        if (resolved.isEmpty()) {
            onPingFailed(Component.literal("Can't resolve hostname"), data);
            return;
        }
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        Connection.ConnectFuture future = Connection.connect(resolved.get(), group, connection);
        future.awaitUninterruptibly(2, TimeUnit.SECONDS);
        if (!future.isSuccess()) {
            onPingFailed(Component.literal("Can't connect to server"), data);
            return;
        }
        synchronized (connections) {
            connections.add(connection);
        }
        data.status = Component.literal("Pinging...");
        connection.initiateServerboundStatusConnection(address.getHost(), address.getPort(), new ClientStatusPacketListener() {
            @Override
            public void handleStatusResponse(ClientboundStatusResponsePacket packet) {
                // Here the description lands in status; the game stores it in motd and shows the
                // player count in status.
                data.status = packet.status().description();
                packet.status().version().ifPresent(version -> {
                    data.version = Component.literal(version.name());
                    data.protocol = version.protocol();
                });
                onPingResult.run();
                connection.disconnect(Component.translatable("multiplayer.status.finished"));
            }

            @Override
            public void handlePongResponse(ClientboundPongResponsePacket packet) {
            }

            @Override
            public void onDisconnect(DisconnectionDetails details) {
            }

            @Override
            public boolean isAcceptingMessages() {
                return connection.isConnected();
            }
        });
        connection.send(ServerboundStatusRequestPacket.INSTANCE);
    }

    private void onPingFailed(Component reason, ServerData data) {
        data.status = reason;
        data.protocol = -1;
    }

    public void tick() {
        synchronized (connections) {
            connections.removeIf(connection -> !connection.isConnected());
        }
    }

    public void removeAll() {
        synchronized (connections) {
            for (Connection connection : connections) {
                connection.disconnect(Component.translatable("multiplayer.status.cancelled"));
            }
            connections.clear();
        }
    }
}
