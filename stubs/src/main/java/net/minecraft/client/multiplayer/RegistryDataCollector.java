// Stand-in for the game's RegistryDataCollector (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/**
 * Collects the tags a server sends during configuration and applies them when configuration finishes: each
 * entry is looked up in the client's registry then (as the game resolves the network ids), so content
 * registered during configuration resolves.
 */
public class RegistryDataCollector {
    private final List<Pending> pending = new ArrayList<>();

    public void appendTags(Map<Identifier, Map<Identifier, List<Identifier>>> tags) {
        tags.forEach((registry, byTag) -> pending.add(new Pending(BuiltInRegistries.REGISTRY.getValue(registry), byTag)));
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
            if (registry == null) {
                continue;
            }
            Map<TagKey<?>, List<Holder<?>>> tags = new LinkedHashMap<>();
            entry.tags().forEach((tag, ids) -> {
                List<Holder<?>> holders = new ArrayList<>();
                for (Identifier id : ids) {
                    registry.get(ResourceKey.create(registry.key(), id)).ifPresent(holder -> holders.add((Holder<?>) holder));
                }
                tags.put(TagKey.create(registry.key(), tag), holders);
            });
            resolved.add(registry.prepareTagReload(new TagLoader.LoadResult(registry.key(), tags)));
        }
        return resolved;
    }

    private record Pending(Registry<?> registry, Map<Identifier, List<Identifier>> tags) {
    }
}
