// Stand-in for the game's DataComponents (not served here): only the members this project uses, state kept for real.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;

/**
 * The game registers these types here; this stub only looks up ones already registered.
 */
public class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = get("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = get("max_damage");
    public static final DataComponentType<Component> ITEM_NAME = get("item_name");
    public static final DataComponentType<Identifier> ITEM_MODEL = get("item_model");
    public static final DataComponentType<Rarity> RARITY = get("rarity");

    @SuppressWarnings("unchecked")
    private static <T> DataComponentType<T> get(String name) {
        return (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.withDefaultNamespace(name));
    }
}
