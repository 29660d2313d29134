// Stand-in for Fabric API's RegistrationPayload (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.impl.networking;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** {@code minecraft:register} / {@code minecraft:unregister}: channel names separated by NUL. */
public record RegistrationPayload(CustomPacketPayload.Type<RegistrationPayload> id, List<Identifier> channels) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RegistrationPayload> REGISTER = new CustomPacketPayload.Type<>(Identifier.withDefaultNamespace("register"));
    public static final CustomPacketPayload.Type<RegistrationPayload> UNREGISTER = new CustomPacketPayload.Type<>(Identifier.withDefaultNamespace("unregister"));

    @Override
    public Type<RegistrationPayload> type() {
        return id;
    }

    public byte[] encode() {
        List<String> names = new ArrayList<>();
        for (Identifier channel : channels) {
            names.add(channel.toString());
        }
        return String.join("\0", names).getBytes(StandardCharsets.US_ASCII);
    }

    public static RegistrationPayload decode(CustomPacketPayload.Type<RegistrationPayload> id, byte[] bytes) {
        List<Identifier> channels = new ArrayList<>();
        // Every nonempty name goes to Identifier.parse with no catch, whereas Fabric API catches a
        // bad identifier, logs a warning and drops it.
        for (String name : new String(bytes, StandardCharsets.US_ASCII).split("\0")) {
            if (!name.isEmpty()) {
                channels.add(Identifier.parse(name));
            }
        }
        return new RegistrationPayload(id, channels);
    }
}
