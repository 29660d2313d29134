// Stand-in for the game's RegistryDataCollector (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.tags.TagLoader;

/** Collects the registry data and tags a server sends during configuration, and applies the tags. */
public class RegistryDataCollector {
    private final List<Pending> pending = new ArrayList<>();

    public <T> void appendTags(Registry<T> registry, TagLoader.LoadResult<T> tags) {
        pending.add(new Pending(registry, tags));
    }

    public void collectGameRegistries() {
        List<Registry.PendingTags<?>> resolved = resolveRegistryTags(pending);
        pending.clear();
        resolved.forEach(Registry.PendingTags::apply);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Registry.PendingTags<?>> resolveRegistryTags(List<Pending> pending) {
        List<Registry.PendingTags<?>> resolved = new ArrayList<>();
        for (Pending entry : pending) {
            Registry registry = entry.registry();
            resolved.add(registry.prepareTagReload(entry.tags()));
        }
        return resolved;
    }

    private record Pending(Registry<?> registry, TagLoader.LoadResult<?> tags) {
    }
}
