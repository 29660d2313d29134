// Stand-in for the game's ItemStackLinkedSet (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.item;

import java.util.Set;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenCustomHashSet;

public class ItemStackLinkedSet {
    private static final Hash.Strategy<ItemStack> TYPE_AND_COMPONENTS = new Hash.Strategy<>() {
        @Override
        public int hashCode(ItemStack stack) {
            return stack == null ? 0 : System.identityHashCode(stack.getItem());
        }

        @Override
        public boolean equals(ItemStack first, ItemStack second) {
            return first == second || first != null && second != null && first.getItem() == second.getItem();
        }
    };

    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new ObjectLinkedOpenCustomHashSet<>(TYPE_AND_COMPONENTS);
    }
}
