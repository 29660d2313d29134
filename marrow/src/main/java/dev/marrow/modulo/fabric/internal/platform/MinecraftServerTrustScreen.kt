/*
 * Shows a full-screen prompt that asks whether to continue to a named server and reports the
 * answer to a callback at most once. Continue passes true and leaves screen changes to the
 * callback. Back, Escape and closing the screen all lead to back(), which restores the parent
 * screen and passes false. A shared atomic flag makes the first decision final.
 */
package dev.marrow.modulo.fabric.internal.platform

import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.network.chat.Component

/**
 * Multiplayer trust confirmation screen.
 *
 * Asks the user whether to continue to a modulo server and reports the
 * decision once. Declining returns to the parent screen, or to the
 * multiplayer list when there is no parent.
 */
internal object MinecraftServerTrustScreen {

    private const val TEAL = 0xFF69B89D.toInt()
    private const val TEXT = 0xFFE0E0E0.toInt()
    /**
     * This is the pixel width passed to font.split, so the body wraps into lines no wider than
     * this.
     */
    private const val WRAP_WIDTH = 300

    /**
     * The prompt replaces whatever screen is open. With no parent, declining leads to a new
     * multiplayer list whose own parent is a new title screen.
     */
    fun prompt(client: Minecraft, parent: Screen?, server: String, onDecision: (Boolean) -> Unit) =
        client.gui.setScreen(
            TrustScreen(
                client,
                parent ?: JoinMultiplayerScreen(TitleScreen()),
                server,
                onDecision
            )
        )

    private class TrustScreen(
        private val client: Minecraft,
        private val parent: Screen,
        private val server: String,
        private val onDecision: (Boolean) -> Unit
    ) : Screen(Component.empty()) {

        // Ensures the decision is reported only once.
        private val resolved = AtomicBoolean()

        // The server string is inserted as a literal argument of the translated title, so it is
        // shown as given and not translated.
        private val titleText =
            Component.translatable(
                "modulo.trust.title",
                Component.literal(server).withStyle { it.withColor(TEAL) }
            )
        private val bodyText =
            Component.translatable(
                "modulo.trust.body",
                Component.literal("modulo").withStyle { it.withColor(TEAL) }
            )

        override fun init() {
            // The button row sits below the title and the wrapped body.
            val row = height / 2 + 44
            addRenderableWidget(
                Button.builder(Component.translatable("modulo.trust.continue")) {
                    // Continue does not change the screen. It only reports true once, and clicks
                    // after a decision do nothing.
                    if (resolved.compareAndSet(false, true)) onDecision(true)
                }.bounds(width / 2 - 104, row, 100, 20).build()
            )
            addRenderableWidget(
                Button.builder(Component.translatable("modulo.trust.back")) { back() }
                    .bounds(width / 2 + 4, row, 100, 20)
                    .build()
            )
        }

        override fun extractRenderState(
            graphics: GuiGraphicsExtractor,
            mouseX: Int,
            mouseY: Int,
            partialTick: Float
        ) {
            extractMenuBackground(graphics)
            graphics.centeredText(font, titleText, width / 2, height / 2 - 70, 0xFFFFFFFF.toInt())
            // The body starts 15 px above centre, and each wrapped line moves down by the font
            // line height plus 2.
            var lineY = height / 2 - 15
            for (line in font.split(bodyText, WRAP_WIDTH)) {
                graphics.centeredText(font, line, width / 2, lineY, TEXT)
                lineY += font.lineHeight + 2
            }
            // The superclass call comes after the title and body text.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick)
        }

        override fun shouldCloseOnEsc(): Boolean = true

        // Escape, which shouldCloseOnEsc enables, and any other close route count as declining.
        override fun onClose() = back()

        private fun back() {
            // Once a decision is made, later back or close calls neither reopen the parent nor
            // report false after true.
            if (!resolved.compareAndSet(false, true)) return
            client.gui.setScreen(parent)
            onDecision(false)
        }
    }
}
