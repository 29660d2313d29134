// Stand-in for the game's PacketFlow (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
