// Stand-in for the game's LivingEntity (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isPushable() {
        return !isRemoved();
    }
}
