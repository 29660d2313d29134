package dev.marrow.modulo.fabric.internal.mixin

import dev.marrow.modulo.fabric.internal.trust.ClientTrust
import dev.marrow.stubs.launcher.GameLauncher
import java.nio.file.Path

/** The game class loader with Mixin started and modulo.fabric.mixins.json applied; Mixin starts once per JVM. */
object MixinGame {
    val loader: ClassLoader by lazy {
        val started = Class.forName("dev.marrow.stubs.launcher.LauncherMixinService").getDeclaredField("loader")
            .apply { isAccessible = true }.get(null) as ClassLoader?
        started ?: GameLauncher.mixinGameLoader(
            listOf(ClientTrust::class.java, GameLauncher::class.java).map { Path.of(it.protectionDomain.codeSource.location.toURI()) },
            "modulo.fabric.mixins.json",
        )
    }
}
