// Stand-in for the game's ValueInput (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level.storage;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.MapCodec;

/** Reads saved fields of one object. */
public class ValueInput {
    private final Map<String, Object> fields;

    public ValueInput(Map<String, Object> fields) {
        this.fields = fields;
    }

    public <T> Optional<T> read(MapCodec<T> codec) {
        return fields.isEmpty() ? Optional.empty() : Optional.ofNullable(codec.decode(fields));
    }
}
