// Stand-in for Fabric Loader's launcher type (not served): only the members this project calls.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public interface FabricLauncher {
    void addToClassPath(Path path, String... allowedPrefixes);

    ClassLoader getTargetClassLoader();
}
