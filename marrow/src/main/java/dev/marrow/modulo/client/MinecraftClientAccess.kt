package dev.marrow.modulo.client

import dev.marrow.modulo.common.PlatformAccessKey
import kotlin.jvm.JvmField
import net.minecraft.client.Minecraft

/** Client-only access to Minecraft's client instance. */
object MinecraftClientAccess {
    /** Access key for the client instance. */
    @JvmField
    val CLIENT: PlatformAccessKey<Minecraft> =
        PlatformAccessKey("minecraft:client", Minecraft::class.java)
}
