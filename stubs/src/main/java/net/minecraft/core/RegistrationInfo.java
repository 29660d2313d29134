// Stand-in for the game's RegistrationInfo (not served here): only the members this project uses, state kept for real.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.Lifecycle;
import net.minecraft.server.packs.repository.KnownPack;

public record RegistrationInfo(Optional<KnownPack> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
