// Stand-in for the game's SimplePacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

/** The stand-in wire's packets that carry one string or nothing: intention, hello, login finished, acks, disconnect. */
public record SimplePacket(String name, String text) implements Packet<PacketListener> {
    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(text);
    }

    @Override
    public void handle(PacketListener listener) {
        if (listener instanceof Consumer<?> consumer) {
            @SuppressWarnings("unchecked")
            Consumer<SimplePacket> handler = (Consumer<SimplePacket>) consumer;
            handler.accept(this);
        }
    }
}
