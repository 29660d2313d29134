// Stand-in for the game's ClientboundUpdateTagsPacket (not served here): the server's tags, sent in configuration, state kept for real.
package net.minecraft.network.protocol.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/** The tags of the server's data packs: registry id, then each tag's id and its entries' ids (the game sends raw ids). */
public record ClientboundUpdateTagsPacket(Map<Identifier, Map<Identifier, List<Identifier>>> tags)
    implements Packet<ClientConfigurationPacketListenerImpl> {

    /**
     * Each tag entry is read as an identifier, where the game's packet sends each entry as a
     * registry raw id in a varint.
     */
    public static ClientboundUpdateTagsPacket read(FriendlyByteBuf buffer) {
        Map<Identifier, Map<Identifier, List<Identifier>>> tags = new LinkedHashMap<>();
        for (int registries = buffer.readVarInt(); registries > 0; registries--) {
            Map<Identifier, List<Identifier>> byTag = tags.computeIfAbsent(buffer.readIdentifier(), registry -> new LinkedHashMap<>());
            for (int count = buffer.readVarInt(); count > 0; count--) {
                Identifier tag = buffer.readIdentifier();
                List<Identifier> entries = new ArrayList<>();
                for (int size = buffer.readVarInt(); size > 0; size--) {
                    entries.add(buffer.readIdentifier());
                }
                byTag.put(tag, entries);
            }
        }
        return new ClientboundUpdateTagsPacket(tags);
    }

    @Override
    public String name() {
        return "update_tags";
    }

    @Override
    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(tags.size());
        tags.forEach((registry, byTag) -> {
            buffer.writeIdentifier(registry);
            buffer.writeVarInt(byTag.size());
            byTag.forEach((tag, entries) -> {
                buffer.writeIdentifier(tag);
                buffer.writeVarInt(entries.size());
                entries.forEach(buffer::writeIdentifier);
            });
        });
    }

    @Override
    public void handle(ClientConfigurationPacketListenerImpl listener) {
        listener.handleUpdateTags(this);
    }
}
