package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.common.Registration
import dev.marrow.modulo.fabric.internal.runtime.ClientProgressBus
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import org.slf4j.LoggerFactory
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The modulo indicator drawn near the bottom of the screen: a single centered line of text, shown
 * only while the status has something to say.
 *
 * One hook is registered process-wide, on Fabric's [ScreenEvents.AFTER_INIT] and
 * [ScreenEvents.afterExtract] events. [mount] only swaps which overlay is currently visible; the hook
 * draws nothing when there is no current overlay, and [close] only drops the reference this overlay
 * still holds. A drawing failure retires the overlay for good rather than breaking the frame.
 */
internal class ClientSyncOverlay(
    private val minecraft: Minecraft,
    progress: ClientProgressBus,
) : AutoCloseable {
    /**
     * The status must exist before the subscription below hands it events and before mount
     * publishes this overlay to the render hook, which reads it on every frame. Property
     * initializers run in declaration order.
     */
    private val status = ClientSyncStatus()

    private val subscription: AutoCloseable = progress.subscribe(status)

    private val mounted: Registration = mount(this)

    /**
     * Hides the line. Progress events after the clear show nothing until a
     * [session-started][ClientProgressEvent.SessionStarted] one arrives.
     */
    fun clear() {
        status.clear()
    }

    override fun close() {
        // Each step is wrapped so that a failing unmount still unsubscribes and clears the line.
        // The final clear also suppresses any event that arrives late.
        runCatching { mounted.close() }
        runCatching { subscription.close() }
        status.clear()
    }

    private fun draw(graphics: GuiGraphicsExtractor) {
        val message = status.line() ?: return
        // A render failure retires the overlay instead of breaking the frame; only VM errors
        // propagate. The catch-all stays: retirement must survive any render failure, not just Exception.
        try {
            graphics.centeredText(
                minecraft.font,
                message,
                graphics.guiWidth() / 2,
                graphics.guiHeight() - BOTTOM_MARGIN,
                COLOR,
            )
        } catch (failure: Throwable) {
            // VM errors such as OutOfMemoryError are rethrown and never retire the overlay.
            if (failure is VirtualMachineError) {
                throw failure
            }
            retire(this, failure)
        }
    }

    private companion object {
        /** Distance of the line from the bottom edge of the screen. */
        const val BOTTOM_MARGIN = 14

        /** Opaque grey. */
        const val COLOR = 0xFFA8A8A8.toInt()

        val hooked = AtomicBoolean()

        @Volatile
        var visible: ClientSyncOverlay? = null

        /**
         * Shows [overlay], hooking the render process-wide the first time it is ever asked for.
         * The returned [Registration] only hides this overlay if it is still the visible one, so
         * retiring a superseded overlay never hides its replacement.
         */
        fun mount(overlay: ClientSyncOverlay): Registration {
            visible = overlay
            // Only the first mount ever registers the hook, even when overlays are mounted
            // concurrently. Later mounts only swap the visible reference.
            if (hooked.compareAndSet(false, true)) {
                ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
                    runCatching {
                        // The hook reads visible on every frame, so a swap or hide takes effect on
                        // the next frame without re-registering.
                        ScreenEvents.afterExtract(screen).register { _, graphics, _, _, _ ->
                            visible?.draw(graphics)
                        }
                    }
                }
            }
            return Registration {
                // The identity check stops a superseded overlay's close from hiding its
                // replacement.
                if (visible === overlay) {
                    visible = null
                }
            }
        }

        /** Hides a faulted overlay, if it is still the visible one, and logs the failure. */
        fun retire(overlay: ClientSyncOverlay, failure: Throwable) {
            // Once the overlay is hidden, repeated failures return here, so the failure is logged
            // at most once while it is visible.
            if (visible !== overlay) {
                return
            }
            visible = null
            LoggerFactory.getLogger("modulo")
                .warn("modulo sync indicator retired after a render failure", failure)
        }
    }
}
