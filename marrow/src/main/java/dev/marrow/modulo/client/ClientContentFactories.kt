package dev.marrow.modulo.client

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.engine.Installed
import dev.marrow.modulo.engine.RegistryKind
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.CreativeModeTab
import net.minecraft.world.item.Item

/**
 * The install-scoped content-retention surface handed to a client
 * `EngineObserver`.
 */
public interface ClientContentFactories {
    /** Retains a factory for [key] in the given registry kind. */
    public fun declare(kind: RegistryKind<*, *, *>, key: ContentKey, factory: (Installed) -> Any)

    /** Declares a client mapping for [key] on the given mapper lane. */
    public fun clientMapper(lane: ClientMapperLane, key: ContentKey, value: Any)

    /** Adds a creative item to a client tab. */
    public fun creativeTab(tab: ResourceKey<CreativeModeTab>, item: Item)
}
