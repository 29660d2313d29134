package dev.marrow.modulo.client

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.inventory.AbstractContainerMenu

/**
 * A menu type's screen, declared on [ClientMenuSpec]'s `screen` slot.
 */
fun interface ClientMenuScreenFactory {
    /**
     * The menu arrives typed as AbstractContainerMenu, so a factory needing its concrete class
     * must cast it.
     */
    fun create(menu: AbstractContainerMenu, inventory: Inventory, title: Component): AbstractContainerScreen<*>
}
