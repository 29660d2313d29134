/*
 * Places Items.AIR in the ingredients creative tab through ClientCreativeTabs.place, rebuilds the
 * tab contents and checks that the tab lists exactly that item, then removes the placement,
 * rebuilds again and checks that the tab is empty.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.CreativeModeTabs
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Items placed in a creative tab appear when the tabs rebuild, and leave with the placement. */
class ClientCreativeTabsTest {
    @Test
    fun placedItemsJoinTheirTabUntilRemoved() {
        // Reading Blocks.AIR forces Blocks to initialize before the tab and item lookups below.
        Blocks.AIR
        val key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("ingredients"))
        // The assertions read the tab at index 1 of allTabs, so the key must name that same tab.
        val tab = CreativeModeTabs.allTabs()[1]
        val placed = ClientCreativeTabs.place(listOf(CreativeTabEntry(key, Items.AIR)))
        CreativeModeTabs.tryRebuildTabContents("vanilla", false)
        assertEquals(listOf(Items.AIR), tab.getDisplayItems().map { it.getItem() })
        // Removal shows only after the next rebuild, which is why the rebuild runs again before
        // the check.
        placed.remove()
        CreativeModeTabs.tryRebuildTabContents("vanilla", false)
        assertEquals(emptyList<Any>(), tab.getDisplayItems().toList())
    }
}
