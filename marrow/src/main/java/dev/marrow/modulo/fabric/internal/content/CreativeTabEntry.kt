package dev.marrow.modulo.fabric.internal.content

import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item

/** An item and the creative tab it is placed in. */
class CreativeTabEntry(
  val tab: ResourceKey<CreativeModeTab>,
  val item: Item,
)
