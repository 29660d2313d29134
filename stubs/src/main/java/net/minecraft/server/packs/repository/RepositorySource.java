// Stand-in for the game's RepositorySource (not served here): only the members this project uses, state kept for real.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

public interface RepositorySource {
    void loadPacks(Consumer<Pack> output);
}
