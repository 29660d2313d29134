package dev.marrow.modulo.runtime.fabric

import dev.marrow.modulo.bootstrap.handoff.HandoffContext
import dev.marrow.modulo.bootstrap.handoff.RuntimeEntry
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.RuntimeBundleAssets
import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime
import dev.marrow.modulo.fabric.internal.runtime.InstrumentationAcquisition

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component

/**
 * The Fabric client's runtime entry. `clientInit` captures Minecraft and hands it to the
 * long-lived [FabricRuntime] next to the resolved game dir, then registers the stop hook.
 */
class FabricRuntimeEntry : RuntimeEntry {
    /**
     * Only publishes the handoff values; nothing here touches Minecraft.
     */
    override fun preLaunch(context: HandoffContext) {
        // Publish the instrumentation acquisition handed over by the bootstrap.
        FabricRuntime.publishAcquisition(
            InstrumentationAcquisition(context.instrumentation, context.acquisitionMode, context.acquisitionDiagnostic)
        )
        // Bind the runtime-bundle assets to the handed-over bundle path.
        RuntimeBundleAssets.publish(context.bundlePath)
    }

    override fun clientInit(context: HandoffContext) {
        // The same instance goes both into the platform wrapper and directly to the runtime.
        val minecraft = Minecraft.getInstance()
        FabricRuntime.initialize(
            FabricLoader.getInstance().gameDir,
            FabricClientPlatform(minecraft),
            minecraft,
        )
        // Close the runtime when the client stops, then confirm the boot.
        ClientLifecycleEvents.CLIENT_STOPPING.register { FabricRuntime.close() }
        // Runs only after initialize and the stop hook registration return. If initialize throws,
        // the boot is never confirmed.
        context.bootConfirmed.run()
        // A stalled update gets a toast telling the player.
        if (context.updateStalled) armStalledSwapNudge(minecraft)
    }

    // Shows the stalled-update toast on the client thread; any failure is ignored.
    private fun armStalledSwapNudge(minecraft: Minecraft) {
        // Queued onto the client thread, where the toast manager is accessed. runCatching keeps a
        // toast failure from escaping into that queued task.
        minecraft.execute {
            runCatching {
                SystemToast.add(
                    minecraft.gui.toastManager(),
                    SystemToast.SystemToastId(10_000L),
                    Component.translatable("modulo.update.stalled.title"),
                    Component.translatable("modulo.update.stalled.body"),
                )
            }
        }
    }
}
