// Stand-in for the game's CreativeModeTabs (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

public class CreativeModeTabs {
    private static CreativeModeTab.ItemDisplayParameters CACHED_PARAMETERS;

    public static List<CreativeModeTab> allTabs() {
        return BuiltInRegistries.CREATIVE_MODE_TAB.listElements().map(holder -> holder.value()).toList();
    }

    /** Rebuilds every tab when the parameters differ from the cached ones; true when it rebuilt. */
    public static boolean tryRebuildTabContents(Object enabledFeatures, boolean hasPermissions) {
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(enabledFeatures, hasPermissions);
        if (parameters.equals(CACHED_PARAMETERS)) {
            return false;
        }
        CACHED_PARAMETERS = parameters;
        for (CreativeModeTab tab : allTabs()) {
            tab.buildContents(parameters);
        }
        return true;
    }
}
