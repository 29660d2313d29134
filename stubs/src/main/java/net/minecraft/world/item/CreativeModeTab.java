// Stand-in for the game's CreativeModeTab (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.network.chat.Component;

public class CreativeModeTab {
    private final Component displayName;
    private final DisplayItemsGenerator displayItemsGenerator;
    private Collection<ItemStack> displayItems = ItemStackLinkedSet.createTypeAndComponentsSet();
    private Set<ItemStack> displayItemsSearchTab = ItemStackLinkedSet.createTypeAndComponentsSet();

    public CreativeModeTab(Component displayName, DisplayItemsGenerator displayItemsGenerator) {
        this.displayName = displayName;
        this.displayItemsGenerator = displayItemsGenerator;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Builds the tab's items; Fabric API's tab event runs at the end, as its mixin makes it do in the game. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> built = new ArrayList<>();
        Output output = built::add;
        displayItemsGenerator.accept(parameters, output);
        CreativeModeTabEvents.MODIFY_OUTPUT_ALL.invoker().modifyOutput(this, output);
        // Duplicate stacks merge silently here, and both collections always get the same stacks.
        // The game throws when a tab adds the same stack twice, and its output can send a stack to
        // only the tab or only the search tab.
        displayItems = ItemStackLinkedSet.createTypeAndComponentsSet();
        displayItems.addAll(built);
        displayItemsSearchTab = ItemStackLinkedSet.createTypeAndComponentsSet();
        displayItemsSearchTab.addAll(built);
    }

    public Collection<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public Collection<ItemStack> getSearchTabDisplayItems() {
        return displayItemsSearchTab;
    }

    public record ItemDisplayParameters(Object enabledFeatures, boolean hasPermissions) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack);
    }
}
