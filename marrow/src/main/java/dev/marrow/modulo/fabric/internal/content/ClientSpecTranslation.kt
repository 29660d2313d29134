/*
 * Turns block and item specs into vanilla property builders for ClientSpecConstruction. Each
 * method starts a fresh builder, tags it with the registry key through setId, applies the spec's
 * values and returns it unbuilt.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.ItemSpec

import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.SoundType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.material.PushReaction

// Translates Modulo content specs into vanilla block and item properties on
// the client. A negative hardness makes the block unbreakable.
internal object ClientSpecTranslation {
  fun blockProperties(spec: BlockSpec, key: ResourceKey<Block>): BlockBehaviour.Properties {
    val props = BlockBehaviour.Properties.of().setId(key)
    // Any negative hardness is normalised to -1, so -5 becomes -1, while resistance is kept as
    // given.
    if (spec.hardness < 0f) {
      props.strength(-1f, spec.resistance)
    } else {
      props.strength(spec.hardness, spec.resistance)
    }
    // Every state of the block gets the same light level, the spec's luminance.
    props.lightLevel { spec.luminance }
    if (spec.requiresTool) {
      props.requiresCorrectToolForDrops()
    }
    props.sound(ClientVanillaNames.soundType(spec.soundType))
    // A map colour is set only when the spec has one.
    spec.mapColor?.let { props.mapColor(ClientVanillaNames.mapColor(it)) }
    return props
  }

  // Fixed liquid-block properties; only the luminance comes from the spec.
  fun liquidBlockProperties(
    spec: BlockSpec,
    key: ResourceKey<Block>,
  ): BlockBehaviour.Properties =
    BlockBehaviour.Properties.of()
      .setId(key)
      .replaceable()
      .noCollision()
      .strength(100f)
      .pushReaction(PushReaction.DESTROY)
      .noLootTable()
      .liquid()
      .sound(SoundType.EMPTY)
      .lightLevel { spec.luminance }

  fun itemProperties(spec: ItemSpec, key: ResourceKey<Item>): Item.Properties {
    // Stack size is always taken from the spec, but durability is set only when maxDamage is
    // present.
    val props = Item.Properties().setId(key).stacksTo(spec.maxStackSize)
    spec.maxDamage?.let { props.durability(it) }
    props.rarity(ClientVanillaNames.rarity(spec.rarity))
    return props
  }
}
