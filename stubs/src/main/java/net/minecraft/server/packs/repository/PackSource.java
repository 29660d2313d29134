// Stand-in for the game's PackSource (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "pack";
    PackSource BUILT_IN = () -> "built-in";
    PackSource SERVER = () -> "server";

    String describe();
}
