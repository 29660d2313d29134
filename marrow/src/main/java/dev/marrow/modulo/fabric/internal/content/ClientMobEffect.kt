/*
 * Client-side mob effect built only from a category and color.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.world.effect.MobEffect
import net.minecraft.world.effect.MobEffectCategory

class ClientMobEffect(category: MobEffectCategory, color: Int) : MobEffect(category, color)
