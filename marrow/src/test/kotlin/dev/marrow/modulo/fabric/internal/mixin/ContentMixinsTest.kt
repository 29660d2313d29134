/*
 * Loads game classes through MixinGame.loader and checks by reflection that the content mixins
 * were merged: DefaultAttributes implements the accessor interface, two targets carry their
 * handler methods, and the block registry's prepareTagReload returns ServerTagAuthority$Declined
 * while the authority is armed. Every class is reached by name through that loader, so the checks
 * see the classes as that loader defines them.
 */
package dev.marrow.modulo.fabric.internal.mixin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The content mixins of modulo.fabric.mixins.json apply to their game targets. */
class ContentMixinsTest {
    private val loader = MixinGame.loader

    private fun type(name: String): Class<*> = loader.loadClass(name)

    /**
     * Passes if any declared method of the target has a name ending in the handler name.
     */
    private fun injected(target: String, handler: String) =
        assertTrue(type(target).declaredMethods.any { it.name.endsWith(handler) }, "$handler is not merged into $target")

    @Test
    fun theirTargetsCarryThemAndTagReloadsArePoliced() {
        assertTrue(type(PACKAGE + "DefaultAttributesAccessor").isAssignableFrom(type("net.minecraft.world.entity.ai.attributes.DefaultAttributes")))
        injected("net.fabricmc.fabric.impl.resource.pack.ModResourcePackCreator", "modulo\$appendConnectionDataPacks")
        injected("net.minecraft.client.multiplayer.RegistryDataCollector", "modulo\$permitConfigurationTagResolve")

        val authorityType = type("dev.marrow.modulo.fabric.internal.content.ServerTagAuthority")
        // INSTANCE is the field through which a Kotlin object's single instance is reached from
        // Java reflection.
        val authority = authorityType.getField("INSTANCE").get(null)
        val blocks = type("net.minecraft.core.registries.BuiltInRegistries").getField("BLOCK").get(null)
        val loadResult = type("net.minecraft.tags.TagLoader\$LoadResult")
        // LoadResult's one constructor is called with the block registry key and an empty tag map.
        val result = loadResult.constructors.single()
            .newInstance(type("net.minecraft.core.registries.Registries").getField("BLOCK").get(null), emptyMap<Any, Any>())
        val reload = blocks.javaClass.getMethod("prepareTagReload", loadResult)
        // arm returns a lease, and retire is looked up by that lease's runtime class.
        val lease = authorityType.getMethod("arm").invoke(authority)
        try {
            assertEquals("dev.marrow.modulo.fabric.internal.content.ServerTagAuthority\$Declined", reload.invoke(blocks, result).javaClass.name)
        } finally {
            authorityType.getMethod("retire", lease.javaClass).invoke(authority, lease)
        }
        // After retire, the same reload returns a class enclosed in the registry's own class,
        // showing it is no longer declined.
        assertEquals(blocks.javaClass.name, reload.invoke(blocks, result).javaClass.enclosingClass.name)
    }

    private companion object {
        const val PACKAGE = "dev.marrow.modulo.fabric.internal.mixin."
    }
}
