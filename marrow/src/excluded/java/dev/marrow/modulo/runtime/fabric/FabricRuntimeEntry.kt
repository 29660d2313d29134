package dev.marrow.modulo.runtime.fabric

import dev.marrow.modulo.bootstrap.handoff.HandoffContext
import dev.marrow.modulo.bootstrap.handoff.RuntimeEntry
import dev.marrow.modulo.fabric.WidenAllHaltLatch
import dev.marrow.modulo.fabric.internal.platform.ClientTrustPreflight
import dev.marrow.modulo.fabric.internal.platform.FabricClientPlatform
import dev.marrow.modulo.fabric.internal.platform.RuntimeBundleAssets
import dev.marrow.modulo.fabric.internal.runtime.FabricRuntime
import dev.marrow.modulo.fabric.internal.runtime.InstrumentationAcquisition
import dev.marrow.modulo.protocol.validation.ArchivePaths
import dev.marrow.weave.engine.GameClassWidenAllTransformer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component

/**
 * The runtime entrypoint.
 *
 * [preLaunch] publishes the instrumentation acquisition outcome and the bundle
 * path and registers the widen-all transformer; [clientInit] boots the runtime
 * against the Minecraft client and then confirms the boot.
 */
class FabricRuntimeEntry : RuntimeEntry {

    override fun preLaunch(context: HandoffContext) {
        // Published even when instrumentation is null, so the mode and diagnostic still travel
        // with the outcome.
        FabricRuntime.publishAcquisition(
            InstrumentationAcquisition(
                context.instrumentation,
                context.acquisitionMode,
                context.acquisitionDiagnostic,
            ),
        )
        RuntimeBundleAssets.publish(context.bundlePath)

        // Widen every game class as it loads; failures are recorded in the halt latch.
        val inst = context.instrumentation
        // With no instrumentation no transformer is registered and game classes load unwidened;
        // addTransformer alone affects only classes loaded after this call.
        if (inst != null) inst.addTransformer(
            GameClassWidenAllTransformer(ArchivePaths.GAME_PACKAGE_PREFIXES) { className, failure ->
                WidenAllHaltLatch.record(className, failure)
            },
        )
    }

    override fun clientInit(context: HandoffContext) {
        val mc = Minecraft.getInstance()
        // If this or the runtime initialization throws, clientInit ends before bootConfirmed runs.
        ClientTrustPreflight.initialize(mc)
        FabricRuntime.initialize(FabricLoader.getInstance().gameDir, FabricClientPlatform(mc), mc)
        // The runtime is closed when the client begins stopping.
        ClientLifecycleEvents.CLIENT_STOPPING.register(ClientLifecycleEvents.ClientStopping { FabricRuntime.close() })
        // Reaching here means the runtime initialized.
        context.bootConfirmed.run()
        // Tell the player only when the update stalled.
        if (context.updateStalled) armStalledSwapNudge(mc)
    }

    /**
     * Show the update-stalled toast on the client thread, using the
     * `modulo.update.stalled.*` translations. A failure to show it is ignored.
     */
    private fun armStalledSwapNudge(mc: Minecraft) {
        // Deferred to the client thread, so the toast is shown there rather than during init.
        mc.execute {
            // Any exception while showing the toast is swallowed; the boot is already confirmed by
            // then.
            runCatching {
                SystemToast.add(
                    mc.gui.toastManager(),
                    STALLED_SWAP_TOAST,
                    Component.translatable("modulo.update.stalled.title"),
                    Component.translatable("modulo.update.stalled.body"),
                )
            }
        }
    }

    private companion object {
        /** Toast id of the update-stalled nudge. */
        val STALLED_SWAP_TOAST: SystemToast.SystemToastId = SystemToast.SystemToastId(10000L)
    }
}
