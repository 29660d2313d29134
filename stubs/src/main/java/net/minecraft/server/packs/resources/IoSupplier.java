// Stand-in for the game's IoSupplier (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
