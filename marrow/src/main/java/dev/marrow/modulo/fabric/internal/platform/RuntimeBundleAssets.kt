/*
 * Holds the path of a runtime asset bundle and, once one is published, adds it as a built-in
 * resource pack whenever appendTo is handed a pack consumer. The order of calls matters: nothing
 * is added until publish has run.
 */
package dev.marrow.modulo.fabric.internal.platform

import java.nio.file.Path
import java.util.Optional
import java.util.function.Consumer
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.FilePackResources
import net.minecraft.server.packs.PackLocationInfo
import net.minecraft.server.packs.PackSelectionConfig
import net.minecraft.server.packs.repository.Pack
import net.minecraft.server.packs.repository.PackCompatibility
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.world.flag.FeatureFlagSet

internal object RuntimeBundleAssets {
    /**
     * Volatile, so a path published on one thread is seen by appendTo on another.
     */
    @Volatile
    private var bundlePath: Path? = null

    fun publish(path: Path) {
        bundlePath = path
    }

    fun appendTo(consumer: Consumer<Pack>) {
        // If no path has been published yet, the consumer receives no pack.
        val path = bundlePath ?: return
        // Required pack, fixed at the top of the pack list.
        consumer.accept(Pack(
            PackLocationInfo("modulo/runtime", Component.literal("modulo"), PackSource.BUILT_IN, Optional.empty()),
            FilePackResources.FileResourcesSupplier(path),
            Pack.Metadata(Component.literal("modulo runtime assets"), PackCompatibility.COMPATIBLE, FeatureFlagSet.of(), emptyList()),
            PackSelectionConfig(true, Pack.Position.TOP, true),
        ))
    }
}
