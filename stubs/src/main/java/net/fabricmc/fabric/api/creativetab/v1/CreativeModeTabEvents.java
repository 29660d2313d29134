// Stand-in for Fabric API's CreativeModeTabEvents (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.creativetab.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
    public static final Event<ModifyOutputAll> MODIFY_OUTPUT_ALL = new Event<>(listeners -> (tab, output) -> {
        for (ModifyOutputAll listener : listeners) {
            listener.modifyOutput(tab, output);
        }
    });

    @FunctionalInterface
    public interface ModifyOutputAll {
        void modifyOutput(CreativeModeTab tab, CreativeModeTab.Output output);
    }
}
