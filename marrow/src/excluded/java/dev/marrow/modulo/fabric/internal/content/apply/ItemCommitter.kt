/*
 * Registers one item from a registry delta entry on the client. The item comes from a collected
 * client factory or, failing that, from the payload's spec. It is registered and bound while the
 * block and item registries are held open for mutation, and if the bound reference has no
 * components, defaults built from the item's properties are bound. After that scope closes, the
 * raw id is asserted, the item is stored in the commit state and block items are wired into
 * Item.BY_BLOCK. Each lasting side effect gets an undo on CommitState, recorded before the change
 * it reverses.
 */
package dev.marrow.modulo.fabric.internal.content.apply

import dev.marrow.modulo.client.ClientItem
import dev.marrow.modulo.content.ContentRegistryKind
import dev.marrow.modulo.content.DeltaPayload
import dev.marrow.modulo.content.RegistryDeltaEntry
import dev.marrow.modulo.fabric.internal.content.ClientRegistrySurgeon
import dev.marrow.modulo.fabric.internal.content.ClientSpecConstruction
import dev.marrow.modulo.fabric.internal.content.CollectedContentFactories
import dev.marrow.modulo.fabric.internal.content.LenientTagLookup
import dev.marrow.modulo.fabric.internal.content.RegistryRestoreException

import net.minecraft.core.RegistryAccess
import net.minecraft.core.component.DataComponentMap
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item

/**
 * The item commit, step by step: turn, component initializer, mutable swap,
 * activation, raw-id wire assert, settle.
 */
internal object ItemCommitter {

    /** Removes every component initializer registered for [itemKey]. */
    private fun purgeComponentInitializer(itemKey: ResourceKey<*>) {
        // Drops every matching entry, so duplicate initializers for one key are all removed.
        componentInitializers().removeIf { carriesKey(it, itemKey) }
    }

    /** Whether any component initializer is registered for [itemKey]. */
    private fun hasComponentInitializer(itemKey: ResourceKey<*>): Boolean =
        componentInitializers().any { carriesKey(it, itemKey) }

    /** The registered component initializer list, read reflectively; purge and rollback scan it by key. */
    @Suppress("UNCHECKED_CAST")
    private fun componentInitializers(): MutableList<Any?> = BuiltInRegistries.DATA_COMPONENT_INITIALIZERS
        .let { ImplStatics.field(it.javaClass, "initializers").get(it) } as MutableList<Any?>

    /**
     * Matches on the entry's private `key` field using equals; a null entry throws from the `!!`.
     */
    private fun carriesKey(entry: Any?, itemKey: ResourceKey<*>): Boolean =
        ImplStatics.field(entry!!.javaClass, "key").get(entry) == itemKey

    fun commit(entry: RegistryDeltaEntry, factories: CollectedContentFactories, state: CommitState) {
        val itemKey = ResourceKey.create(Registries.ITEM, identifier(entry))
        // Both the block and item registries stay open for mutation while
        // the item is built, registered and bound.
        val turned = ClientRegistrySurgeon.withMutable(BuiltInRegistries.BLOCK) {
        ClientRegistrySurgeon.withMutable(BuiltInRegistries.ITEM) {
            // Rolling back removes the component initializer registered for this item.
            state.recordUndo(
                "Data component initializer for ${entry.key}",
                repeal = { !hasComponentInitializer(itemKey) },
            ) {
                // The repeal check above this is true once no initializer for this key remains in
                // the list.
                purgeComponentInitializer(itemKey)
            }
            val active = buildActive(factories, ContentRegistryKind.ITEM, "item", entry, state)
            // A factory result must be a ClientItem, or RegistryRestoreException names both
            // classes; with no factory result the payload is cast to DeltaPayload.Item, which
            // throws ClassCastException for any other payload kind.
            val constructed: ClientItem = when {
                active != null -> active.value as? ClientItem
                    ?: throw RegistryRestoreException(
                        "The client factory for item ${entry.key} returned " +
                            "${active.value::class.java.name}; this lane expects " +
                            ClientItem::class.java.name,
                    )
                else -> ClientSpecConstruction.item((entry.payload as DeltaPayload.Item).spec)
            }
            val reference = ClientRegistrySurgeon.registerAndBind(BuiltInRegistries.ITEM, itemKey, constructed.item)
            // Components already bound on the reference are kept; defaults are built only when
            // none are.
            if (!reference.areComponentsBound()) {
                // Bind the default components from the item properties'
                // initializer, named by the item's (or block's) translation key.
                val id = identifier(entry)
                // For id example:tools/big_hammer, a BlockItem gets block.example.tools.big_hammer
                // and any other item gets item.example.tools.big_hammer.
                val prefix = if (constructed.item is BlockItem) "block" else "item"
                val name: Component = Component.translatable(
                    "$prefix.${id.namespace}.${id.path.replace('/', '.')}",
                )
                val initializer = constructed.properties.finalizeInitializer(name, id)
                val builder = DataComponentMap.builder()
                initializer.run(
                    builder,
                    LenientTagLookup.over(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)),
                    itemKey,
                )
                reference.bindComponents(builder.build())
            }
            // This pair leaves both mutable scopes as `turned`.
            active to constructed
        }
        }
        val active = turned.first
        val item = turned.second.item
        // Runs after both registries leave their mutable scope, with the raw id the item registry
        // now holds for the item.
        assertRawId(BuiltInRegistries.ITEM.getId(item), entry)
        (state.items as MutableMap<Any?, Any?>)[entry.key] = item
        if (item is BlockItem) {
            // Only block items touch BY_BLOCK; the undo removes entries whose value is this exact
            // instance, and its repeal check is true once none remain.
            state.recordUndo(
                "Item.BY_BLOCK entries for ${entry.key}",
                repeal = { Item.BY_BLOCK.values.none { it === item } },
            ) {
                Item.BY_BLOCK.entries.removeIf { it.value === item }
            }
            // Maps the item's block to it in BY_BLOCK, after the undo for that mapping has been
            // recorded.
            item.registerBlocks(Item.BY_BLOCK, item)
        }
        // Wiring is adopted last, after the item is in state.items.
        adoptWiring(state, active)
    }

}
