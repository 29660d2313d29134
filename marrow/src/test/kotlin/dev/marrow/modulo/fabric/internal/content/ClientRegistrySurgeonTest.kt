/*
 * Drives ClientRegistrySurgeon against the game's built-in item and block registries: registering
 * inside a mutable window, reading back the raw id and key, truncating to a watermark, merging
 * into and removing from a tag, and refusing a watermark above the current size. Each test undoes
 * its changes with truncate or removeFromTag, so the shared static registries are left as they
 * were found.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.content.ContentKey
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Content enters the client's frozen registries through the surgeon and is rolled back to the watermark. */
class ClientRegistrySurgeonTest {
    private val key = ContentKey("demo:ore")

    @Test
    fun anEntryIsRegisteredAboveTheWatermarkAndTruncatedAway() {
        // The watermark is the item count before the test, so the new entry takes the next raw id:
        // with 1400 items it gets id 1400.
        val watermark = ClientRegistrySurgeon.size("minecraft:item")
        // Creating the Item and registering it both happen inside the mutable window, with the
        // intrusive holder staged before register.
        val item = ClientRegistrySurgeon.mutable("minecraft:item", true) {
            Item(Item.Properties()).also { item ->
                ClientRegistrySurgeon.stageIntrusiveHolder("minecraft:item", item, item.builtInRegistryHolder())
                ClientRegistrySurgeon.register("minecraft:item", key, item)
            }
        }
        assertEquals(watermark, ClientRegistrySurgeon.rawIdOf("minecraft:item", item))
        assertSame(item, ClientRegistrySurgeon.get("minecraft:item", key))
        // Once the window has closed, constructing another Item throws IllegalStateException,
        // showing the registry is frozen again.
        assertThrows(IllegalStateException::class.java) { Item(Item.Properties()) }

        // Truncating to the watermark drops every entry at or above it, here only the new item.
        ClientRegistrySurgeon.truncate("minecraft:item", watermark)
        assertNull(ClientRegistrySurgeon.get("minecraft:item", key))
        assertEquals(watermark, BuiltInRegistries.ITEM.size())
        // The removed item has no resource key left, so it is unlinked as well as gone from the
        // lookup by key.
        assertTrue(BuiltInRegistries.ITEM.getResourceKey(item).isEmpty)
    }

    @Test
    fun aHolderTakenOutOfATagNoLongerCarriesIt() {
        // Uses the existing air holder, so no new registration is needed.
        val holder = Blocks.AIR.builtInRegistryHolder()
        val shiny = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("demo", "shiny"))
        ClientRegistrySurgeon.mergeTag("minecraft:block", "demo:shiny", listOf(holder))
        assertTrue(holder.`is`(shiny))
        ClientRegistrySurgeon.removeFromTag("minecraft:block", "demo:shiny", holder)
        assertFalse(holder.`is`(shiny))
        // After removal, tagMembers is empty, so the tag holds nothing and not just a stale entry
        // for air.
        assertTrue(ClientRegistrySurgeon.tagMembers("minecraft:block", "demo:shiny").isEmpty())
    }

    @Test
    fun aRegistryShorterThanItsWatermarkIsRefused() {
        val size = ClientRegistrySurgeon.size("minecraft:item")
        // A watermark one past the current size cannot be restored by truncating, so it is refused
        // with RegistryRestoreException.
        assertThrows(RegistryRestoreException::class.java) { ClientRegistrySurgeon.truncate("minecraft:item", size + 1) }
    }
}
