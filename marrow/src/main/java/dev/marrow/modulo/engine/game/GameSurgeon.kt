/*
 * Converts content keys to registry ResourceKeys by namespace and path, and casts opaque
 * registration handles to typed holder references; the cast is unchecked, so a mismatched handle
 * fails only on use.
 */
package dev.marrow.modulo.engine.game

import dev.marrow.modulo.common.content.ContentKey

import net.minecraft.core.Holder
import net.minecraft.core.Registry
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey

public object GameSurgeon {

    public fun <T> key(registry: ResourceKey<out Registry<T>>, key: ContentKey): ResourceKey<T> =
        ResourceKey.create(registry, Identifier.fromNamespaceAndPath(key.namespace, key.path))

    public fun <T> reference(handle: Any): Holder.Reference<T> {
        @Suppress("UNCHECKED_CAST")
        return handle as Holder.Reference<T>
    }
}
