// Stand-in for the game's ClientPackSource (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.resources;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;

/** The game's own resources (its translations) as the bottom pack, read from the game jar. */
public class ClientPackSource implements RepositorySource {
    @Override
    public void loadPacks(Consumer<Pack> output) {
        Path game;
        try {
            game = Path.of(Minecraft.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException failure) {
            return;
        }
        if (!Files.isRegularFile(game)) {
            return;
        }
        output.accept(new Pack(
            new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty()),
            new FilePackResources.FileResourcesSupplier(game),
            new Pack.Metadata(Component.literal("The default look of Minecraft"), PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), List.of()),
            new PackSelectionConfig(true, Pack.Position.BOTTOM, true)));
    }
}
