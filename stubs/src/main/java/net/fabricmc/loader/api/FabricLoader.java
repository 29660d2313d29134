// Stand-in for Fabric Loader's FabricLoader (not served): only the members this project calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return dev.marrow.stubs.launcher.GameLauncher.loader();
    }

    Path getGameDir();
}
