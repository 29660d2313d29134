// Stand-in for the game's JoinMultiplayerScreen (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;

/** The saved server list: one Join button per entry; entries are pinged when the screen opens. */
public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    private final ServerStatusPinger pinger = new ServerStatusPinger();
    private ServerList servers;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    public ServerList getServers() {
        return servers;
    }

    @Override
    protected void init() {
        servers = new ServerList(minecraft);
        servers.load();
        for (int i = 0; i < servers.size(); i++) {
            ServerData data = servers.get(i);
            addRenderableWidget(Button.builder(Component.literal("Join " + data.name), button -> join(data)).build());
            // Here each entry is pinged once on this thread while init runs. The game pings each
            // entry from a worker pool when its row is drawn, and it reports failures with
            // translatable red text.
            try {
                pinger.pingServer(data, () -> { }, () -> { }, EventLoopGroupHolder.remote(false));
            } catch (Exception failure) {
                data.status = Component.literal("Can't connect to server");
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Back"), button -> onClose()).build());
    }

    public void join(ServerData data) {
        ConnectScreen.startConnecting(this, minecraft, ServerAddress.parseString(data.ip), data, false, null);
    }

    @Override
    public void tick() {
        pinger.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < servers.size(); i++) {
            ServerData data = servers.get(i);
            String version = data.version == null ? "" : " [" + data.version.getString() + ", protocol " + data.protocol + "]";
            graphics.centeredText(font, data.name + " (" + data.ip + ")" + version + ": "
                + (data.status == null ? "" : data.status.getString()), width / 2, 32 + i * 36, 0xFFFFFFFF);
        }
    }

    @Override
    public void onClose() {
        pinger.removeAll();
        minecraft.gui.setScreen(lastScreen);
    }
}
