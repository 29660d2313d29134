// Stand-in for the game's DataComponentMap (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.component;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> components;

    private DataComponentMap(Map<DataComponentType<?>, Object> components) {
        this.components = components;
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public Set<DataComponentType<?>> keySet() {
        return components.keySet();
    }

    public int size() {
        return components.size();
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

        /**
         * A null value is stored here and then makes build() throw in Map.copyOf, while the game's
         * builder treats a null value as removing that component.
         */
        public <T> Builder set(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(Map.copyOf(components));
        }
    }
}
