// Stand-in for Fabric API's ModResourcePackCreator (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.impl.resource.pack;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

/** Offers the mods' resource packs; no loaded mod ships assets of its own here, so it offers none. */
public class ModResourcePackCreator implements RepositorySource {
    private final PackType type;
    private final boolean forKnownPacksManager;

    public ModResourcePackCreator(PackType type) {
        this(type, false);
    }

    public ModResourcePackCreator(PackType type, boolean forKnownPacksManager) {
        this.type = type;
        this.forKnownPacksManager = forKnownPacksManager;
    }

    @Override
    public void loadPacks(Consumer<Pack> output) {
    }
}
