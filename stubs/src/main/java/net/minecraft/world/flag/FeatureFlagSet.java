// Stand-in for the game's FeatureFlagSet (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of() {
        return new FeatureFlagSet(Set.of());
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
