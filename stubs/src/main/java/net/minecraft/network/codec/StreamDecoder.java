// Stand-in for the game's StreamDecoder (not served here): only the members this project uses, state kept for real.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I input);
}
