// Stand-in for the game's MetadataSectionType (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.metadata;

import java.util.function.Function;

import com.google.gson.JsonElement;

public record MetadataSectionType<T>(String name, Function<JsonElement, T> parser) {
}
