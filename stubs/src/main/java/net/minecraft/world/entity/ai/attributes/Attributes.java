// Stand-in for the game's Attributes (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = get("max_health");
    public static final Holder<Attribute> MOVEMENT_SPEED = get("movement_speed");
    public static final Holder<Attribute> FOLLOW_RANGE = get("follow_range");
    public static final Holder<Attribute> ARMOR = get("armor");

    private static Holder<Attribute> get(String name) {
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(BuiltInRegistries.ATTRIBUTE.getValue(Identifier.withDefaultNamespace(name)));
    }
}
