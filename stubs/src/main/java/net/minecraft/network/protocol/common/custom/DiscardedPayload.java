// Stand-in for the game's DiscardedPayload (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A payload on a channel nobody registered a type for; its bytes are kept. */
public record DiscardedPayload(Identifier id, byte[] data) implements CustomPacketPayload {
    @Override
    public Type<DiscardedPayload> type() {
        return new Type<>(id);
    }
}
