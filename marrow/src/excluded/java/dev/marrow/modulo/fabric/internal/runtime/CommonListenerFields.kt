package dev.marrow.modulo.fabric.internal.runtime

import java.lang.reflect.Field
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl

/**
 * Reflective, accessible handles on two fields of the client common packet listener, resolved once.
 */
internal object CommonListenerFields {
    /**
     * A missing field fails the first access of this object, not each later read.
     */
    val connection: Field = field("connection")
    val serverData: Field = field("serverData")

    private fun field(name: String): Field =
        ClientCommonPacketListenerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }
}
