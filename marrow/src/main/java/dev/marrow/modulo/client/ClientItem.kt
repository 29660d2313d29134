package dev.marrow.modulo.client

import net.minecraft.world.item.Item

/**
 * An item bundled with its properties.
 */
class ClientItem(
    val item: Item,
    val properties: Item.Properties,
)
