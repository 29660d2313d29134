// Stand-in for the game's Options (not served here): only the members this project uses, state kept for real.
package net.minecraft.client;

public class Options {
    public boolean useNativeTransport() {
        return false;
    }
}
