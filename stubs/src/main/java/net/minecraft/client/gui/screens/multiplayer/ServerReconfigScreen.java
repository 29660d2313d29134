// Stand-in for the game's ServerReconfigScreen (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerReconfigScreen extends Screen {
    private final Connection connection;

    public ServerReconfigScreen(Component title, Connection connection) {
        super(title);
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (connection.isConnected()) {
            connection.tick();
        } else {
            connection.handleDisconnection();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
