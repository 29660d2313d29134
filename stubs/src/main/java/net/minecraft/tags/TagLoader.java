// Stand-in for the game's TagLoader (not served here): only the members this project uses, state kept for real.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.Registry;

public class TagLoader {
    /** The tags loaded for one registry. */
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
