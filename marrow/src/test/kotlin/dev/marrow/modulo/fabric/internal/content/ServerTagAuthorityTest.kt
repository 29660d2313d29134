/*
 * Arms ServerTagAuthority, prepares a block tag reload binding demo:ores to air, and checks that
 * police declines it outside a permit and lets it through inside one. retire in the finally block
 * releases the lease even when an assertion fails, so later tests see ordinary tag reloads.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.Holder
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.tags.TagKey
import net.minecraft.tags.TagLoader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/** While armed, a client-side tag rebind is declined; the configuration's own tag resolve is permitted. */
class ServerTagAuthorityTest {
    private val tag = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("demo", "ores"))

    /**
     * Each call prepares a fresh pending reload, because each one is applied once.
     */
    private fun reload() = BuiltInRegistries.BLOCK.prepareTagReload(
        TagLoader.LoadResult(Registries.BLOCK, mapOf(tag to listOf<Holder<Block>>(Blocks.AIR.builtInRegistryHolder()))),
    )

    @Test
    fun anArmedAuthorityDeclinesRebindsOutsideAPermit() {
        val lease = ServerTagAuthority.arm()
        try {
            // The declined reload is applied and leaves the tag absent.
            ServerTagAuthority.police(reload()).apply()
            assertFalse(BuiltInRegistries.BLOCK.get(tag).isPresent)
            ServerTagAuthority.permit { ServerTagAuthority.police(reload()) }.apply()
            // Inside the permit, the same reload binds the tag with its one member, air.
            assertEquals(1, BuiltInRegistries.BLOCK.get(tag).get().size())
        } finally {
            ServerTagAuthority.retire(lease)
        }
    }
}
