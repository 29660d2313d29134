// Stand-in for the game's MobEffectCategory (not served here): only the members this project uses, state kept for real.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
