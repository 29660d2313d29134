// Stand-in for the game's Item (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

public class Item {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final Holder.Reference<Item> builtInRegistryHolder = BuiltInRegistries.ITEM.createIntrusiveHolder(this);

    public Item(Properties properties) {
        ResourceKey<Item> id = properties.id;
        // An item without an id is accepted here and gets no components, whereas the game's Item
        // constructor throws when the id is not set.
        if (id != null) {
            Identifier identifier = id.identifier();
            Component name = Component.translatable("item." + identifier.getNamespace() + "." + identifier.getPath().replace('/', '.'));
            BuiltInRegistries.DATA_COMPONENT_INITIALIZERS.add(id, properties.finalizeInitializer(name, identifier));
        }
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return builtInRegistryHolder;
    }

    public DataComponentMap components() {
        return builtInRegistryHolder.components();
    }

    @Override
    public String toString() {
        return "Item{" + BuiltInRegistries.ITEM.getKey(this) + "}";
    }

    public static class Properties {
        ResourceKey<Item> id;
        private int maxStackSize = 64;
        private Integer maxDamage;
        private Rarity rarity = Rarity.COMMON;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /**
         * This stub sets only the maximum damage and a stack size of 1. The game's durability also
         * sets the damage component to 0.
         */
        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        private DataComponentInitializers.Initializer finalizeInitializer(Component name, Identifier id) {
            int stackSize = maxStackSize;
            Integer damage = maxDamage;
            Rarity itemRarity = rarity;
            return (components, registries, key) -> {
                components.set(DataComponents.ITEM_NAME, name);
                components.set(DataComponents.ITEM_MODEL, id);
                components.set(DataComponents.MAX_STACK_SIZE, stackSize);
                components.set(DataComponents.RARITY, itemRarity);
                if (damage != null) {
                    components.set(DataComponents.MAX_DAMAGE, damage);
                }
            };
        }
    }
}
