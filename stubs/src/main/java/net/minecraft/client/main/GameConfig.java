// Stand-in for the game's GameConfig (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.main;

import java.nio.file.Path;

public class GameConfig {
    public final Path gameDirectory;
    public final QuickPlayData quickPlay;

    public GameConfig(Path gameDirectory, QuickPlayData quickPlay) {
        this.gameDirectory = gameDirectory;
        this.quickPlay = quickPlay;
    }

    public record QuickPlayData(String logPath, QuickPlayVariant variant) {
    }

    public sealed interface QuickPlayVariant permits QuickPlayMultiplayerData, QuickPlayDisabled {
    }

    public record QuickPlayMultiplayerData(String serverAddress) implements QuickPlayVariant {
    }

    public record QuickPlayDisabled() implements QuickPlayVariant {
    }
}
