// Stand-in for the game's Packet (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/** A packet of the stand-in wire: a name, then its fields. */
public interface Packet<T extends PacketListener> {
    String name();

    void write(FriendlyByteBuf buffer);

    void handle(T listener);
}
