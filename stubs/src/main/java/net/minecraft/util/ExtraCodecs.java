// Stand-in for the game's ExtraCodecs (not served here): only the members this project uses, state kept for real.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public class ExtraCodecs {
    /** Ids bound to values after the codec that reads them was built. */
    public static class LateBoundIdMapper<I, V> {
        private final Map<I, V> idToValue = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (idToValue.putIfAbsent(id, value) != null) {
                throw new IllegalArgumentException("Duplicate id: " + id);
            }
            return this;
        }

        public V getValue(I id) {
            return idToValue.get(id);
        }
    }
}
