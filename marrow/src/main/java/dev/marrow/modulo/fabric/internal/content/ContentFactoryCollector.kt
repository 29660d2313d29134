/*
 * Implements ClientContentFactories for one package: declarations, client mappers and creative
 * tabs go straight into the current CollectedContentFactories target, and declarations and mappers
 * are also kept locally. replayInto switches the target and writes the kept entries into it;
 * creative tabs are not kept, so they are not replayed.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.client.ClientContentFactories
import dev.marrow.modulo.client.ClientMapperLane
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.Installed
import dev.marrow.modulo.engine.RegistryKind

import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item

// Forwards each registration to the current target right away and remembers this slice's own
// declarations and client mappers, so they can be replayed into another target. Mapper-key
// conflicts are checked against this slice only; replaying checks them against the new target.
internal class ContentFactoryCollector(
    private val packageId: PackageId,
    @Volatile private var target: CollectedContentFactories,
) : ClientContentFactories {
    private class Declared(
        val kind: RegistryKind<*, *, *>,
        val key: ContentKey,
        val factory: (Installed) -> Any,
    )

    /**
     * Kept in call order, so replay declares entries in the same order.
     */
    private val declared = ArrayList<Declared>()
    private val mappers = LinkedHashMap<ContentKey, ClientMapperEntry>()

    val mapperKeys: Set<ContentKey> get() = mappers.keys

    override fun declare(kind: RegistryKind<*, *, *>, key: ContentKey, factory: (Installed) -> Any) {
        target.declarations.declare(packageId, kind, key, factory)
        declared += Declared(kind, key, factory)
    }

    override fun clientMapper(lane: ClientMapperLane, key: ContentKey, value: Any) {
        // A key repeated within this collector fails with IllegalArgumentException before either
        // map changes.
        require(key !in mappers) {
            "Client-mapper factory $key registered twice"
        }
        mappers[key] = ClientMapperEntry(lane, value)
        target.clientMappers[key] = ClientMapperEntry(lane, value)
    }

    override fun creativeTab(tab: ResourceKey<CreativeModeTab>, item: Item) {
        target.creativeTabs += CreativeTabEntry(tab, item)
    }

    fun replayInto(into: CollectedContentFactories) {
        // The target switches first, so registrations made after the replay go to the new target.
        target = into
        declared.forEach { entry -> into.declarations.declare(packageId, entry.kind, entry.key, entry.factory) }
        mappers.forEach { (key, mapper) ->
            require(into.clientMappers.put(key, mapper) == null) {
                "Client-mapper factory $key registered by more than one slice"
            }
        }
    }
}
