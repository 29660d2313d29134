// Stand-in for Fabric Loader's FabricLauncherBase (not served): hands out the launcher that started the game.
package net.fabricmc.loader.impl.launch;

public abstract class FabricLauncherBase implements FabricLauncher {
    private static FabricLauncher launcher;

    public static FabricLauncher getLauncher() {
        return launcher;
    }

    protected static void setLauncher(FabricLauncher value) {
        launcher = value;
    }
}
