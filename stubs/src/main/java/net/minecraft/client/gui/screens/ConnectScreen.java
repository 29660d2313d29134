// Stand-in for the game's ConnectScreen (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.screens;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.resolver.ServerNameResolver;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.SimplePacket;
import net.minecraft.server.network.EventLoopGroupHolder;

/** Connecting: a "Server Connector" thread resolves the address, opens the connection and logs in. */
public class ConnectScreen extends Screen {
    public static final Component ABORT_CONNECTION = Component.translatable("connect.aborted");

    private volatile Connection connection;
    private volatile boolean aborted;
    private final Screen parent;
    /**
     * The status here never changes; the game's screen updates it as login advances, to
     * authorizing and then joining.
     */
    private Component status = Component.translatable("connect.connecting");

    private ConnectScreen(Screen parent) {
        super(Component.literal("Connecting to the server..."));
        this.parent = parent;
    }

    /**
     * quickPlay and transferState are ignored here. In the game, quickPlay picks the failure title
     * and transferState is carried into the login.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress hostAndPort, ServerData data, boolean quickPlay, TransferState transferState) {
        ConnectScreen screen = new ConnectScreen(parent);
        minecraft.disconnect(screen, false);
        screen.connect(minecraft, hostAndPort, data, transferState);
    }

    private void connect(Minecraft minecraft, ServerAddress hostAndPort, ServerData server, TransferState transferState) {
        System.out.println("[game] connecting to " + hostAndPort.getHost() + ", " + hostAndPort.getPort());
        Thread thread = new Thread("Server Connector") {
            @Override
            public void run() {
                InetSocketAddress address = null;
                try {
                    if (ConnectScreen.this.aborted) {
                        return;
                    }
                    Optional<ResolvedServerAddress> resolved = ServerNameResolver.DEFAULT.resolveAddress(hostAndPort);
                    if (ConnectScreen.this.aborted) {
                        return;
                    }
                    if (resolved.isEmpty()) {
                        // These are literal English here, while the game uses translatable
                        // components, so this text does not follow the loaded language.
                        minecraft.execute(() -> minecraft.gui.setScreen(new DisconnectedScreen(ConnectScreen.this.parent,
                            Component.literal("Failed to connect to the server"), Component.literal("Unknown host"))));
                        return;
                    }
                    address = resolved.get().asInetSocketAddress();
                    Connection opened;
                    Connection.ConnectFuture future;
                    synchronized (ConnectScreen.this) {
                        if (ConnectScreen.this.aborted) {
                            return;
                        }
                        opened = new Connection(PacketFlow.CLIENTBOUND);
                        future = Connection.connect(address, EventLoopGroupHolder.remote(minecraft.options.useNativeTransport()), opened);
                    }
                    future.awaitUninterruptibly(30, TimeUnit.SECONDS);
                    if (!future.isSuccess()) {
                        Throwable cause = future.cause();
                        throw new java.io.IOException(cause == null ? "timed out" : cause.getMessage(), cause);
                    }
                    synchronized (ConnectScreen.this) {
                        if (ConnectScreen.this.aborted) {
                            opened.disconnect(ABORT_CONNECTION);
                            return;
                        }
                        ConnectScreen.this.connection = opened;
                    }
                    opened.initiateServerboundPlayConnection(hostAndPort.getHost(), hostAndPort.getPort(),
                        new ClientHandshakePacketListenerImpl(minecraft, opened, server, ConnectScreen.this.parent));
                    // The name here is fixed. The game sends a login hello packet with the
                    // signed-in user's name and profile id.
                    opened.send(new SimplePacket("hello", "Player"));
                } catch (Exception failure) {
                    if (ConnectScreen.this.aborted) {
                        return;
                    }
                    // The raw message is shown here, while the game strips the server address from
                    // it and wraps it in a translatable reason.
                    String reason = failure.getMessage() == null ? failure.toString() : failure.getMessage();
                    minecraft.execute(() -> minecraft.gui.setScreen(new DisconnectedScreen(ConnectScreen.this.parent,
                        Component.literal("Failed to connect to the server"), Component.literal(reason))));
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> {
            synchronized (this) {
                aborted = true;
                if (connection != null) {
                    connection.disconnect(ABORT_CONNECTION);
                }
            }
            minecraft.gui.setScreen(parent);
        }).build());
    }

    @Override
    public void tick() {
        Connection current = connection;
        if (current != null) {
            if (current.isConnected()) {
                current.tick();
            } else {
                current.handleDisconnection();
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, status, width / 2, height / 2 - 50, 0xFFFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
