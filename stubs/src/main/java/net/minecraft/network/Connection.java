// Stand-in for the game's Connection (not served here): only the members this project uses, state kept for real.
package net.minecraft.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.SimplePacket;
import net.minecraft.network.protocol.common.CustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;
import net.minecraft.network.protocol.status.ClientStatusPacketListener;
import net.minecraft.network.protocol.status.ClientboundStatusResponsePacket;

/**
 * One TCP connection speaking the stand-in wire: frames of a VarInt length, the packet's name and its
 * fields. Status packets are handled on the reading thread; the rest wait for {@link #tick()} on the
 * client thread.
 */
public class Connection {
    private final PacketFlow receiving;
    private final Queue<Packet<?>> pending = new ConcurrentLinkedQueue<>();
    private volatile PacketListener packetListener;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile DisconnectionDetails disconnectionDetails;
    private volatile boolean disconnectionHandled;
    private volatile boolean endOfStream;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    public static ConnectFuture connect(InetSocketAddress address, net.minecraft.server.network.EventLoopGroupHolder eventLoopGroup, Connection connection) {
        ConnectFuture future = new ConnectFuture();
        Thread.ofPlatform().daemon().name("Netty Client IO").start(() -> {
            try {
                Socket socket = new Socket();
                socket.connect(address, 5000);
                connection.open(socket);
                future.result.complete(null);
            } catch (IOException failure) {
                future.result.completeExceptionally(failure);
            }
        });
        return future;
    }

    private void open(Socket opened) throws IOException {
        out = new DataOutputStream(opened.getOutputStream());
        socket = opened;
        DataInputStream in = new DataInputStream(opened.getInputStream());
        Thread.ofPlatform().daemon().name("Netty Client IO read").start(() -> read(in));
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                int length = readVarInt(in);
                byte[] frame = new byte[length];
                in.readFully(frame);
                Packet<?> packet = decode(new FriendlyByteBuf(frame));
                if (packetListener instanceof ClientStatusPacketListener) {
                    handle(packet);
                } else {
                    pending.add(packet);
                }
            }
        } catch (EOFException end) {
            if (packetListener instanceof ClientStatusPacketListener) {
                disconnect(Component.translatable("disconnect.endOfStream"));
            } else {
                // The packets read before the end (a disconnect with its reason among them) are handled first.
                endOfStream = true;
            }
        } catch (IOException | RuntimeException failure) {
            disconnect(Component.literal(failure.getMessage() == null ? failure.toString() : failure.getMessage()));
        }
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too big");
    }

    private static Packet<?> decode(FriendlyByteBuf buffer) {
        String name = buffer.readUtf();
        return switch (name) {
            case "status_response" -> ClientboundStatusResponsePacket.read(buffer);
            case "pong" -> new ClientboundPongResponsePacket(Long.parseLong(buffer.readUtf()));
            case "finish_configuration" -> ClientboundFinishConfigurationPacket.INSTANCE;
            case "update_tags" -> net.minecraft.network.protocol.common.ClientboundUpdateTagsPacket.read(buffer);
            case "custom_payload" -> {
                var id = buffer.readIdentifier();
                byte[] bytes = buffer.readRemaining();
                yield new CustomPayloadPacket(new DiscardedPayload(id, bytes), bytes);
            }
            default -> new SimplePacket(name, buffer.readableBytes() > 0 ? buffer.readUtf() : "");
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handle(Packet packet) {
        PacketListener listener = packetListener;
        // With no listener the packet is dropped silently, while the game's connection throws an
        // IllegalStateException for a packet that arrives before its listener is set.
        if (listener != null && listener.isAcceptingMessages()) {
            packet.handle(listener);
        }
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public SocketAddress getRemoteAddress() {
        Socket current = socket;
        return current == null ? null : current.getRemoteSocketAddress();
    }

    public boolean isConnected() {
        Socket current = socket;
        return current != null && !current.isClosed();
    }

    public DisconnectionDetails getDisconnectionDetails() {
        return disconnectionDetails;
    }

    public void send(Packet<?> packet) {
        DataOutputStream target = out;
        // Packets sent while no socket is open are dropped here, where the game's connection
        // queues them instead.
        if (target == null || !isConnected()) {
            return;
        }
        FriendlyByteBuf body = new FriendlyByteBuf();
        body.writeUtf(packet.name());
        packet.write(body);
        byte[] bytes = body.toByteArray();
        FriendlyByteBuf frame = new FriendlyByteBuf();
        frame.writeVarInt(bytes.length);
        frame.writeBytes(bytes);
        synchronized (this) {
            try {
                target.write(frame.toByteArray());
                target.flush();
            } catch (IOException failure) {
                disconnect(Component.literal(failure.toString()));
            }
        }
    }

    public void initiateServerboundStatusConnection(String host, int port, ClientStatusPacketListener listener) {
        packetListener = listener;
        // The intention carries only host, port and intent as text, without the protocol version
        // the game's handshake sends.
        send(new SimplePacket("intention", host + ":" + port + ":status"));
    }

    public void initiateServerboundPlayConnection(String host, int port, PacketListener listener) {
        packetListener = listener;
        send(new SimplePacket("intention", host + ":" + port + ":login"));
    }

    /** Runs the packets that arrived since the last tick, on the calling (client) thread. */
    public void tick() {
        // Unlike the game's tick, this neither ticks the listener nor checks for a closed
        // connection, so handleDisconnection has to be called separately.
        boolean ended = endOfStream;
        Packet<?> packet;
        while ((packet = pending.poll()) != null) {
            handle(packet);
        }
        if (ended) {
            disconnect(Component.translatable("disconnect.endOfStream"));
        }
    }

    public void disconnect(Component reason) {
        if (disconnectionDetails == null) {
            disconnectionDetails = new DisconnectionDetails(reason);
        }
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Tells the listener once that the connection closed. */
    public void handleDisconnection() {
        if (isConnected() || disconnectionHandled) {
            return;
        }
        disconnectionHandled = true;
        // Packets still pending are handled before onDisconnect, which the game's
        // handleDisconnection does not do.
        tick();
        PacketListener listener = packetListener;
        if (listener != null) {
            DisconnectionDetails details = disconnectionDetails;
            listener.onDisconnect(details != null ? details : new DisconnectionDetails(Component.translatable("multiplayer.disconnect.generic")));
        }
    }

    /** What {@link #connect} hands back: whether and when the socket opened. */
    public static final class ConnectFuture {
        final CompletableFuture<Void> result = new CompletableFuture<>();

        public boolean awaitUninterruptibly(long timeout, TimeUnit unit) {
            try {
                result.get(timeout, unit);
                return true;
            } catch (java.util.concurrent.ExecutionException failed) {
                return true;
            } catch (InterruptedException | java.util.concurrent.TimeoutException notYet) {
                // An interrupt makes this return at once with the current state, while Netty's
                // uninterruptible wait keeps waiting.
                return result.isDone();
            }
        }

        public boolean isSuccess() {
            return result.isDone() && !result.isCompletedExceptionally();
        }

        public boolean cancel(boolean interrupt) {
            return result.cancel(interrupt);
        }

        public Throwable cause() {
            return result.handle((ok, failure) -> failure).getNow(null);
        }
    }
}
