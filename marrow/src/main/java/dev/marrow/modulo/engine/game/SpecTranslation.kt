package dev.marrow.modulo.engine.game

import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.engine.ContentRefusal

import net.minecraft.core.Holder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.ai.attributes.Attribute
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.material.PushReaction

/**
 * Translates compiled specs into vanilla block and item properties.
 *
 * Names go through [VanillaNames]; this object handles the values that are not names: a stack size, a
 * number of durability points, a light level.
 */
object SpecTranslation {
    /** Fresh block properties for [spec], identified by [key]. */
    fun blockProperties(
        spec: BlockSpec,
        key: ResourceKey<Block>,
    ): BlockBehaviour.Properties {
        val properties = BlockBehaviour.Properties.of().setId(key)

        // Any negative hardness means unbreakable, which vanilla encodes as a destroy time of -1.
        if (spec.hardness < 0f) {
            // Resistance is kept even when unbreakable: a hardness of -0.5 with resistance 6
            // becomes strength(-1, 6).
            properties.strength(-1f, spec.resistance)
        } else {
            properties.strength(spec.hardness, spec.resistance)
        }

        // Every state of the block emits the same light level.
        properties.lightLevel { spec.luminance }

        if (spec.requiresTool) properties.requiresCorrectToolForDrops()

        properties.sound(VanillaNames.soundType(spec.soundType))

        // A null map colour leaves the vanilla default in place.
        spec.mapColor?.let { properties.mapColor(VanillaNames.mapColor(it)) }
        return properties
    }

    /**
     * Properties for a fluid's block, built like a vanilla liquid block: replaceable, collisionless,
     * effectively unbreakable, destroyed when pushed, with no loot table, explicitly `liquid()`, and no sound.
     */
    fun liquidBlockProperties(
        spec: BlockSpec,
        key: ResourceKey<Block>,
    ): BlockBehaviour.Properties =
        BlockBehaviour.Properties
            .of()
            .setId(key)
            .replaceable()
            .noCollision()
            .strength(100f)
            .pushReaction(PushReaction.DESTROY)
            .noLootTable()
            .liquid()
            .sound(SoundType.EMPTY)
            .lightLevel { spec.luminance }

    /** A fresh item's properties: stack size, durability if declared, and rarity. */
    fun itemProperties(
        spec: ItemSpec,
        key: ResourceKey<Item>,
    ): Item.Properties {
        val properties = Item.Properties().setId(key).stacksTo(spec.maxStackSize)

        // durability comes after stacksTo because vanilla's durability also sets the stack size to
        // one, and it must win for a damageable item. A null maxDamage leaves the item
        // undamageable.
        spec.maxDamage?.let { properties.durability(it) }

        properties.rarity(VanillaNames.rarity(spec.rarity))
        return properties
    }

    /** Resolves a vanilla attribute by its registry path, refusing one that does not exist. */
    fun attribute(registryPath: String): Holder<Attribute> {
        // Only the minecraft namespace is searched; an unknown path becomes a ContentRefusal
        // naming the attribute, not a null.
        val key = Identifier.fromNamespaceAndPath("minecraft", registryPath)
        val attribute =
            BuiltInRegistries.ATTRIBUTE.getValue(key)
                ?: throw ContentRefusal(
                    "content.vanilla-name-unknown",
                    linkedMapOf("what" to "attribute", "name" to registryPath),
                )
        return BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute)
    }
}
