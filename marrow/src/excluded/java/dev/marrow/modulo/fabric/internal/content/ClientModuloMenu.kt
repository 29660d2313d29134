/*
 * Builds a client-side container menu whose slot count comes from a MenuSpec, backed by its own
 * SimpleContainer. Slots are laid out in rows of nine at 18-pixel spacing.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.MenuSpec
import net.minecraft.world.SimpleContainer
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

internal class ClientModuloMenu(
    type: MenuType<*>,
    containerId: Int,
    spec: MenuSpec,
) : AbstractContainerMenu(type, containerId) {
    private val container = SimpleContainer(spec.slotCount)

    init {
        for (index in 0 until spec.slotCount) {
            // Index 10 lands in row 1, column 1: x = 8 + 1*18 = 26 and y = 18 + 1*18 = 36.
            addSlot(Slot(container, index, 8 + (index % 9) * 18, 18 + (index / 9) * 18))
        }
    }

    /**
     * Returning an empty stack means shift-clicking moves nothing.
     */
    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    override fun stillValid(player: Player): Boolean = true
}
