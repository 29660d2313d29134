package dev.marrow.modulo.client

import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.MenuType

/**
 * A menu's constructor and optional client screen. [constructor] builds the
 * menu from its own menu type, a container id, and the player's inventory.
 * [onConstructed] receives the constructed type. A menu without a [screen] has
 * no client screen.
 */
class ClientMenuSpec(
    val screen: ClientMenuScreenFactory? = null,
    val onConstructed: ((MenuType<*>) -> Unit)? = null,
    val constructor: (MenuType<*>, Int, Inventory) -> AbstractContainerMenu,
)
