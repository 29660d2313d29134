/*
 * Draws a texture-free container screen: after the inherited background, a flat panel fills the
 * image area, then every menu slot gets a dark frame around a lighter 16x16 square, each placed
 * relative to leftPos and topPos.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.inventory.AbstractContainerMenu

/**
 * Client container screen that draws a plain background panel and a frame for each menu slot.
 */
internal class InertAliasMenuScreen(
    menu: AbstractContainerMenu,
    playerInventory: Inventory,
    title: Component,
) : AbstractContainerScreen<AbstractContainerMenu>(menu, playerInventory, title) {
    override fun extractBackground(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick)
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6.toInt())
        for (slot in menu.slots) {
            val x = leftPos + slot.x
            val y = topPos + slot.y
            // The frame spans x-1 to x+17, so the 16-pixel square filled next leaves exactly a
            // one-pixel border on every side.
            graphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737.toInt())
            graphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B.toInt())
        }
    }
}
