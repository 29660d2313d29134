/*
 * Resolves a ContentKey to content that has already been committed, with one method per registry
 * kind. A ClientLedgeredFactory receives this lookup in create, so a value under construction can
 * refer to committed content by key and need not hold the object itself.
 */
package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey
import net.minecraft.core.component.DataComponentType
import net.minecraft.core.particles.ParticleType
import net.minecraft.sounds.SoundEvent
import net.minecraft.world.effect.MobEffect
import net.minecraft.world.entity.EntityType
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.material.Fluid

/**
 * Lookup of committed content for the client content stages.
 */
interface ClientContentLookup {
    fun block(key: ContentKey): Block

    fun fluid(key: ContentKey): Fluid

    fun item(key: ContentKey): Item

    fun sound(key: ContentKey): SoundEvent

    fun particle(key: ContentKey): ParticleType<*>

    fun statusEffect(key: ContentKey): MobEffect

    fun menu(key: ContentKey): MenuType<*>

    fun dataComponent(key: ContentKey): DataComponentType<*>

    fun attribute(key: ContentKey): Attribute

    /**
     * Returns a type, not a block entity; ClientBlockEntitySpec's constructor takes such a type to
     * build each block entity.
     */
    fun blockEntityType(key: ContentKey): BlockEntityType<*>

    fun entityType(key: ContentKey): EntityType<*>
}
