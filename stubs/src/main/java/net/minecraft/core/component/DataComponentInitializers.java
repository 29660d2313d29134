// Stand-in for the game's DataComponentInitializers (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/** The component initializers of items, run once the registries they read are loaded. */
public class DataComponentInitializers {
    private final List<InitializerEntry> initializers = new ArrayList<>();

    public void add(ResourceKey<?> key, Initializer initializer) {
        initializers.add(new InitializerEntry(key, initializer));
    }

    public List<ResourceKey<?>> keys() {
        return initializers.stream().<ResourceKey<?>>map(InitializerEntry::key).toList();
    }

    @FunctionalInterface
    public interface Initializer {
        void run(DataComponentMap.Builder components, HolderLookup.Provider registries, ResourceKey<?> key);
    }

    record InitializerEntry(ResourceKey<?> key, Initializer initializer) {
    }
}
