// Stand-in for the game's ClientboundStatusResponsePacket (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundStatusResponsePacket(ServerStatus status) implements Packet<ClientStatusPacketListener> {
    /**
     * Reads a plain description string and an optional version, unlike the game's packet, which
     * carries the whole status as one JSON string.
     */
    public static ClientboundStatusResponsePacket read(FriendlyByteBuf buffer) {
        Component description = Component.literal(buffer.readUtf());
        boolean hasVersion = buffer.readByte() != 0;
        Optional<ServerStatus.Version> version = hasVersion
            ? Optional.of(new ServerStatus.Version(buffer.readUtf(), buffer.readVarInt()))
            : Optional.empty();
        return new ClientboundStatusResponsePacket(new ServerStatus(description, version));
    }

    @Override
    public String name() {
        return "status_response";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeUtf(status.description().getString());
        buffer.writeByte(status.version().isPresent() ? 1 : 0);
        status.version().ifPresent(v -> buffer.writeUtf(v.name()).writeVarInt(v.protocol()));
    }

    @Override
    public void handle(ClientStatusPacketListener listener) {
        listener.handleStatusResponse(this);
    }
}
