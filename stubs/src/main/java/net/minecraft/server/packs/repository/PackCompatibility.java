// Stand-in for the game's PackCompatibility (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    UNKNOWN,
    COMPATIBLE
}
