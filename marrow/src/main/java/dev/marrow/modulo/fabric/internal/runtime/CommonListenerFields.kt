/*
 * Looks up three private fields of the vanilla common packet listener once, when this object is
 * first used, and makes them accessible so callers can read them with Field.get. A renamed field
 * makes that first use fail.
 */
package dev.marrow.modulo.fabric.internal.runtime

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl
import java.lang.reflect.Field

/** Cached reflective access to fields of vanilla's common base listener. */
internal object CommonListenerFields {
    val connection: Field = field("connection")
    val serverData: Field = field("serverData")
    val postDisconnectScreen: Field = field("postDisconnectScreen")

    private fun field(name: String): Field =
        ClientCommonPacketListenerImpl::class.java.getDeclaredField(name).apply {
            isAccessible = true
        }
}
