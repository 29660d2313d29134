// Stand-in for the game's Hud (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.gui;

import net.minecraft.world.item.ItemStack;

public class Hud {
    private ItemStack lastToolHighlight = ItemStack.EMPTY;

    public void setLastToolHighlight(ItemStack stack) {
        lastToolHighlight = stack;
    }

    public ItemStack lastToolHighlight() {
        return lastToolHighlight;
    }
}
