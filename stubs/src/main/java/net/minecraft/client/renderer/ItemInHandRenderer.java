// Stand-in for the game's ItemInHandRenderer (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;

    public void itemUsed(ItemStack main, ItemStack off) {
        mainHandItem = main;
        offHandItem = off;
    }

    public ItemStack mainHandItem() {
        return mainHandItem;
    }

    public ItemStack offHandItem() {
        return offHandItem;
    }
}
