// Stand-in for the game's PacketListener (not served here): only the members this project uses, state kept for real.
package net.minecraft.network;

public interface PacketListener {
    void onDisconnect(DisconnectionDetails details);

    boolean isAcceptingMessages();
}
