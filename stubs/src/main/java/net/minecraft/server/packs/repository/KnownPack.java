// Stand-in for the game's KnownPack (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

public record KnownPack(String namespace, String id, String version) {
}
