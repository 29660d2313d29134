package dev.marrow.modulo.fabric.internal.mixin

import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.stubs.launcher.GameLauncher
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 4: the launcher applies modulo.fabric.mixins.json to the game's classes, and the saved server entry carries trust. */
class ServerDataMixinTest {
    @Test
    fun `trusted endpoint survives write and read of the saved server entry`() {
        val paths = listOf(ClientTrust::class.java, GameLauncher::class.java)
            .map { Path.of(it.protectionDomain.codeSource.location.toURI()) }
        val loader = GameLauncher.mixinGameLoader(paths, "modulo.fabric.mixins.json")
        val serverData = loader.loadClass("net.minecraft.client.multiplayer.ServerData")
        val type = loader.loadClass("net.minecraft.client.multiplayer.ServerData\$Type")
        val entry = serverData.getConstructor(String::class.java, String::class.java, type)
            .newInstance("Example", "Example.ORG:25570", type.enumConstants.last())
        val modulo = loader.loadClass("dev.marrow.modulo.fabric.internal.platform.ModuloServerData")
        modulo.getMethod("setModuloTrustedEndpoint", String::class.java).invoke(entry, "example.org:25570")

        val tag = serverData.getMethod("write").invoke(entry)
        val read = serverData.getMethod("read", tag.javaClass).invoke(null, tag)

        assertEquals("example.org:25570", modulo.getMethod("moduloTrustedEndpoint").invoke(read))
    }
}
