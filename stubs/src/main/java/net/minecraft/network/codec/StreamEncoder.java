// Stand-in for the game's StreamEncoder (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O output, T value);
}
