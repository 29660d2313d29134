// Stand-in for the game's RegistryAccess (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    Stream<Registry<?>> registries();

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return Optional.ofNullable((HolderLookup.RegistryLookup<T>) registries.getValue(key.identifier()));
            }

            // Streams bare registries, where the game's registries() streams RegistryEntry pairs
            // of key and registry.
            @Override
            public Stream<Registry<?>> registries() {
                return registries.listElements().map(holder -> (Registry<?>) holder.value());
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
