/*
 * Registers one menu type from a registry delta entry and binds a screen for it in MenuScreens.
 * With a client factory, its ClientMenuSpec supplies the constructor, an optional hook and a
 * required screen factory. Without one, the payload spec builds the type and an
 * InertAliasMenuScreen is bound. The type goes into the menu registry and state.menus, and an undo
 * that removes the screen binding is recorded before MenuScreens.register is called, using
 * MenuScreens.SCREENS read reflectively through ImplStatics.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientMenuSpec
import dev.marrow.modulo.client.ClientMenuScreenFactory
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.InertAliasMenuScreen
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.minecraft.client.gui.screens.MenuScreens
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.MenuType

import org.slf4j.LoggerFactory

/**
 * The menu commit: turn, bind, settle.
 */
internal object MenuCommitter {

    fun commit(entry: RegistryDeltaEntry, factories: CollectedContentFactories, state: CommitState) {
        val active = buildActive(factories, ContentRegistryKind.MENU, "menu", entry, state)
        val menuType: MenuType<*>?
        val screenFactory: ClientMenuScreenFactory?
        when {
            active != null -> {
                // A factory-built spec supplies the menu constructor, an
                // optional onConstructed hook fired once the type exists,
                // and the screen, which it must declare.
                val spec = active.value as? ClientMenuSpec
                    ?: throw RegistryRestoreException(
                        "The client factory for menu ${entry.key} returned " +
                            "${active.value::class.java.name}; this lane expects " +
                            ClientMenuSpec::class.java.name,
                    )
                // lateinit lets the constructor lambda pass the very MenuType it belongs to; the
                // lambda reads it only when a menu is created, after this assignment.
                lateinit var constructedType: MenuType<AbstractContainerMenu>
                constructedType = MenuType({ containerId, playerInventory ->
                    spec.constructor(constructedType, containerId, playerInventory)
                }, FeatureFlags.DEFAULT_FLAGS)
                // The hook sees the type before it is registered in the menu registry.
                spec.onConstructed?.invoke(constructedType)
                menuType = constructedType
                // A missing screen throws after the type was built and the hook ran, but before
                // anything is registered or bound.
                screenFactory = spec.screen ?: throw RegistryRestoreException(
                    "Menu ${entry.key} binds no screen; bind ClientMenuSpec.screen " +
                        "— ready-made factories (chest, convention texture) live " +
                        "in modulo-api's ui templates",
                )
            }
            else -> {
                // Without a client factory the payload's spec builds the
                // menu type and the screen stays inert.
                val spec = (entry.payload as DeltaPayload.Menu).spec
                menuType = ClientSpecConstruction.menu(spec)
                screenFactory = null
            }
        }
        // The type is registered before its screen binding, and the same instance is stored in
        // state.menus.
        registerDirect(BuiltInRegistries.MENU, Registries.MENU, entry, menuType)
        (state.menus as MutableMap<Any?, Any?>)[entry.key] = menuType
        // Rolling back unbinds the screen from MenuScreens.
        state.recordUndo(
            "Menu screen for ${entry.key}",
            repeal = { !screens().containsKey(menuType) },
        ) {
            // The repeal check above this is true once SCREENS has no entry for this type.
            screens().remove(menuType)
        }
        if (screenFactory != null) {
            // MenuScreens.register takes a concrete menu type, so the wildcard type and the
            // factory's screen are cast unchecked.
            @Suppress("UNCHECKED_CAST")
            MenuScreens.register(menuType as MenuType<AbstractContainerMenu>) { menu, inventory, title ->
                screenFactory.create(menu, inventory, title) as AbstractContainerScreen<AbstractContainerMenu>
            }
        } else {
            @Suppress("UNCHECKED_CAST")
            MenuScreens.register(menuType as MenuType<AbstractContainerMenu>) { menu, inventory, title ->
                InertAliasMenuScreen(menu, inventory, title)
            }
        }
        adoptWiring(state, active)
        // Logged at info after the screen binding and wiring, for either branch.
        LOGGER.info("Menu screen bound for {}", entry.key)
    }

    private val LOGGER = LoggerFactory.getLogger("modulo/rendering")

    /** `MenuScreens.SCREENS`, read reflectively so the undo can unbind a screen. */
    private fun screens(): MutableMap<Any, Any> =
        ImplStatics.staticMap(MenuScreens::class.java, "SCREENS")

}
