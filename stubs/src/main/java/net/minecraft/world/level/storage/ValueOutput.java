// Stand-in for the game's ValueOutput (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

/** Collects the saved fields of one object. */
public class ValueOutput {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public <T> void store(MapCodec<T> codec, T value) {
        codec.encode(value, fields);
    }

    public Map<String, Object> fields() {
        return fields;
    }
}
