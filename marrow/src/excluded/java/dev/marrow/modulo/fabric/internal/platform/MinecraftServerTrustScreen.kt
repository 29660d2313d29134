/*
 * Shows a confirmation screen before a server connection, with the server's display host in the
 * title and "modulo" in the body, both in teal, and continue and back buttons. preConnect shows
 * the screen right away. Continue calls the supplied callback, while back, Escape or closing
 * return to the parent screen. Both paths share one flag, so only the first choice acts and later
 * clicks or closes do nothing.
 */
package dev.marrow.modulo.fabric.internal.platform

import dev.marrow.modulo.fabric.internal.trust.ServerDataTrust
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.network.chat.Component

internal object MinecraftServerTrustScreen {
    /**
     * ARGB colours with full alpha; toInt() keeps the bit pattern as a signed Int, which the draw
     * calls take.
     */
    private const val TEAL: Int = 0xFF69B89D.toInt()
    private const val TEXT: Int = 0xFFE0E0E0.toInt()
    /**
     * Widest a body line may be, in pixels, before it wraps to the next line.
     */
    private const val WRAP_WIDTH: Int = 300

    fun preConnect(client: Minecraft, parent: Screen, data: ServerData, onContinue: () -> Unit) {
        client.setScreenAndShow(TrustScreen(client, parent, data, onContinue))
    }

    private class TrustScreen(
        private val client: Minecraft,
        private val parent: Screen,
        data: ServerData,
        private val onContinue: () -> Unit,
    ) : Screen(Component.empty()) {
        // Set once the user has chosen, so only the first of continue/back takes effect.
        private val resolved = AtomicBoolean()

        private val server = ServerDataTrust.displayHost(data)
        private val titleText = Component.translatable(
            "modulo.trust.title",
            Component.literal(server).withStyle { it.withColor(TEAL) },
        )
        private val bodyText = Component.translatable(
            "modulo.trust.body",
            Component.literal("modulo").withStyle { it.withColor(TEAL) },
        )
        override fun init() {
            // Both buttons sit 44 px below centre, each 100 wide, at width/2-104 and width/2+4,
            // leaving an 8 px gap; a 400 px wide screen gives 96..196 and 204..304.
            val row = height / 2 + 44
            addRenderableWidget(Button.builder(Component.translatable("modulo.trust.continue")) {
                // Continue does not change the screen itself; whatever the callback does decides
                // what comes next.
                if (resolved.compareAndSet(false, true)) onContinue()
            }.bounds(width / 2 - 104, row, 100, 20).build())
            addRenderableWidget(Button.builder(Component.translatable("modulo.trust.back")) {
                back()
            }.bounds(width / 2 + 4, row, 100, 20).build())
        }

        override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
            extractMenuBackground(graphics)
            graphics.centeredText(font, titleText, width / 2, height / 2 - 70, 0xFFFFFFFF.toInt())
            var lineY = height / 2 - 15
            // Lines are centred one by one and stepped down by the font's line height plus 2 px,
            // so a 9 px font gives 11 px per line.
            for (line in font.split(bodyText, WRAP_WIDTH)) {
                graphics.centeredText(font, line, width / 2, lineY, TEXT)
                lineY += font.lineHeight + 2
            }
            // The parent draw runs after the title and body text.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick)
        }

        override fun shouldCloseOnEsc(): Boolean = true

        /**
         * Escape and any other close go through back(), so they obey the same first-choice-only
         * rule as the buttons.
         */
        override fun onClose() = back()

        private fun back() {
            // Once continue or back has fired, later closes are ignored and the parent screen is
            // not shown again.
            if (!resolved.compareAndSet(false, true)) return
            client.gui.setScreen(parent)
        }
    }
}
