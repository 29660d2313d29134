// Stand-in for the game's ServerboundStatusRequestPacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.status;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

public final class ServerboundStatusRequestPacket implements Packet<PacketListener> {
    public static final ServerboundStatusRequestPacket INSTANCE = new ServerboundStatusRequestPacket();

    private ServerboundStatusRequestPacket() {
    }

    @Override
    public String name() {
        return "status_request";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
    }

    @Override
    public void handle(PacketListener listener) {
    }
}
