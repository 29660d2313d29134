/*
 * Builds a slice jar from the test's own compiled lamp classes plus a generated manifest, offers
 * it to a LoadedSlices on a freshly activated server connection scope, and checks the outcome
 * against a game class held by a separate loader. offerLamp wires up every collaborator: a
 * Minecraft client, a process scope with a child connection scope, a scheduler that runs
 * client-thread tasks inline, a channel router that fails the test on any routing failure, and a
 * SiteRuntime weaving into the GameLoader. Each test picks the aotEntry class named in the
 * manifest: LampSites for a working patch, LampBrokenSites for one whose site does not match. glow
 * is read before activation, after it, and after unload or rollback.
 */
package dev.marrow.modulo.fabric.internal.activation

import demo.lamp.LampSlice
import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.DeactivationReason
import dev.marrow.modulo.common.DeliveryScheduler
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.PlatformAccess
import dev.marrow.modulo.common.ScopeId
import dev.marrow.modulo.common.ScopeKind
import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.fabric.internal.content.ContentSwitch
import dev.marrow.modulo.fabric.internal.content.SnapshotRetirement
import dev.marrow.modulo.fabric.internal.engine.ActivationOutcome
import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedSlice
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.fabric.internal.platform.ClientThreadScheduler
import dev.marrow.modulo.fabric.internal.platform.FabricExtensionLogger
import dev.marrow.modulo.fabric.internal.mixin.MixinGame
import dev.marrow.modulo.fabric.internal.platform.ShutdownWait
import dev.marrow.modulo.kernel.channel.LocalChannelRole
import dev.marrow.modulo.kernel.channel.ScopedChannelOutbound
import dev.marrow.modulo.kernel.channel.ScopedChannelRegistry
import dev.marrow.modulo.kernel.lifecycle.RuntimeScope
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import dev.marrow.modulo.protocol.internal.configuration.ConfigurationTerminal
import dev.marrow.weave.engine.sites.SiteRuntime
import dev.marrow.weave.engine.sites.SiteRuntimeTest
import net.minecraft.client.Minecraft
import net.minecraft.client.main.GameConfig
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A server's client slice is loaded, prepared and activated with its context, and its patch mounted into a game class and unmounted. */
class LoadedSlicesTest {
    @TempDir
    lateinit var directory: Path

    /**
     * Shared by the offer and the cached slice, so both name the same package, build "b1" (also
     * the manifest's buildId) and file name.
     */
    private val identity = SyncPackageIdentity(PackageId("demo:lamp"), BuildId("b1"), "lamp.jar")

    /**
     * The manifest declares package demo:lamp, owner demo/lamp/LampSlice built as an object with
     * only the prepare hook, and the given aotEntry.
     */
    private fun manifest(aotEntry: String) =
        """{"aotEntry":"$aotEntry","buildId":"b1","dependencies":[],"exports":[],"libraries":[],"package":"demo:lamp",""" +
            """"schema":"dev.marrow.modulo/slice-manifest/v2",""" +
            """"slice":{"construction":"object","hooks":["prepare"],"owner":"demo/lamp/LampSlice"},"version":"1.0.0"}"""

    /**
     * Writes lamp.jar into the temp directory, so a second call in the same test would overwrite
     * the first jar.
     */
    private fun sliceJar(aotEntry: String): Path = directory.resolve("lamp.jar").also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            for (name in listOf("demo/lamp/LampSlice", "demo/lamp/LampSites", "demo/lamp/LampBrokenSites")) {
                zip.putNextEntry(ZipEntry("$name.class"))
                // The class bytes are copied from the test class path, and the !! fails the test
                // at once if any of the three classes is missing there.
                zip.write(javaClass.classLoader.getResourceAsStream("$name.class")!!.readAllBytes())
            }
            // The manifest goes under META-INF/modulo/slice.json, after the class entries.
            zip.putNextEntry(ZipEntry("META-INF/modulo/slice.json"))
            zip.write(manifest(aotEntry).encodeToByteArray())
        }
    }

    /** The game's class loader for the patched class, holding its own copy of it. */
    private class GameLoader : ClassLoader("lamp-game", LoadedSlicesTest::class.java.classLoader) {
        /**
         * Only demo.lamp.LampKt is defined by this loader; every other name goes to the parent, so
         * the weave patches this copy and not the parent's.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> {
            if (name != "demo.lamp.LampKt") return super.loadClass(name, resolve)
            // The class-loading lock plus findLoadedClass make sure LampKt is defined only once; a
            // second defineClass for the same name in one loader would throw LinkageError.
            synchronized(getClassLoadingLock(name)) {
                findLoadedClass(name)?.let { return it }
                val bytes = parent.getResourceAsStream("demo/lamp/LampKt.class")!!.readBytes()
                return defineClass(name, bytes, 0, bytes.size)
            }
        }

        /**
         * Reflectively calls the static glow(Int) on this loader's LampKt, so the string shows
         * whichever patch is mounted: glow(3) gives "glow 3" unpatched and "glow 3!" with the lamp
         * patch.
         */
        fun glow(level: Int): String = loadClass("demo.lamp.LampKt").getMethod("glow", Int::class.java).invoke(null, level) as String
    }

    /** Offers the lamp slice built with [aotEntry] on the server wire of a fresh connection and hands [check] the result. */
    private fun offerLamp(aotEntry: String, check: (LoadedSlices, ActivationOutcome, GameLoader) -> Unit) {
        SnapshotRetirement.initializeVerifiedSnapshotNamespace()
        val minecraft = Minecraft(GameConfig(directory, GameConfig.QuickPlayData(null, GameConfig.QuickPlayDisabled())))
        val game = GameLoader()
        // The connection scope is a child of an already activated process scope, and it is
        // activated itself before LoadedSlices receives it.
        val connection = RuntimeScope.process(ScopeId("process")).also { it.activate() }.child(ScopeKind.CONNECTION, ScopeId("server"))
        connection.activate()
        // The first executor runs each task on the calling thread, so client-thread work finishes
        // inside activate; the same scheduler is passed for both scheduler arguments.
        val scheduler = ClientThreadScheduler(Executor { it.run() }, Executors.newSingleThreadScheduledExecutor())
        // Any failure the router reports is rethrown as an AssertionError, failing the test.
        val router = ScopedChannelRegistry(LocalChannelRole.CLIENT) { _, _, failure -> throw AssertionError(failure) }
        val jar = sliceJar(aotEntry)
        val bytes = Files.readAllBytes(jar)
        // The same digest goes into the offer's blob entry and, as lowercase hex, into the
        // CachedSlice, so the offered and cached slice agree.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
        // The offer names one package and one CLIENT_SLICE blob at index 0 whose size is the jar's
        // byte count.
        val offer = SyncProfileOffer(
            "profile-lamp", Digest.copyOf(ByteArray(32)), listOf(identity),
            listOf(SyncBlobEntry(SyncBlobKind.CLIENT_SLICE, 0, Digest.copyOf(sha), bytes.size.toLong())),
        )
        val slice = CachedSlice(identity, jar, Sha256(java.util.HexFormat.of().formatHex(sha)), null, bytes.size.toLong())
        val instrumentation = SiteRuntimeTest.SelfAttach.instrumentation
        // use closes the SiteRuntime only after check returns, so every assertion runs while the
        // weave is live.
        SiteRuntime(instrumentation, game).use { weave ->
            val slices = LoadedSlices(
                connection, PlatformAccess.of(emptyMap()), scheduler, scheduler, "127.0.0.1:25565",
                { FabricExtensionLogger(LoggerFactory.getLogger(it.packageId.value)) },
                { id, scope, delivery -> router.forExtension(id, scope, delivery, ScopedChannelOutbound { _, _ -> CompletableFuture.completedFuture(null) }) },
                weave, ContentSwitch(minecraft), ShutdownWait.BLOCKING, null, instrumentation, null, null,
            )
            // Baseline before anything is activated: the game class is unpatched.
            assertEquals("glow 3", game.glow(3))
            // Activates on the server wire with no cached registry or pack content.
            check(slices, slices.activate(WireKind.SERVER, offer, listOf(slice), CachedContent.NONE), game)
        }
    }

    /**
     * Expects an Active outcome listing demo:lamp, a Kept settlement once configuration ends
     * ACTIVE, the prepare hook run with a context carrying the address passed to LoadedSlices, and
     * the patch visible until unloadAll.
     */
    @Test
    fun anOfferedSliceIsActivatedWithItsPatchAndUnloaded() = offerLamp("demo.lamp.LampSites") { slices, outcome, game ->
        assertTrue(outcome is ActivationOutcome.Active, outcome.toString())
        assertEquals(listOf("demo:lamp"), (outcome as ActivationOutcome.Active).loaded)
        assertEquals(LoadedSlices.Settled.Kept, slices.configurationFinished(WireKind.SERVER, ConfigurationTerminal.ACTIVE))
        assertNotNull(LampSlice.prepared)
        assertEquals("127.0.0.1:25565", LampSlice.context!!.connection.serverIdentity)
        assertEquals("glow 3!", game.glow(3))

        // Unloading on disconnect takes the patch back out, so glow returns to its unpatched
        // string.
        slices.unloadAll(DeactivationReason.DISCONNECTED)
        assertEquals("glow 3", game.glow(3))
    }

    @Test
    fun aSliceWhosePatchSiteIsBrokenIsRolledBack() {
        // The broken-site report asks Mixin which mods patched the target, as it can in the game.
        MixinGame.loader
        offerLamp("demo.lamp.LampBrokenSites") { _, outcome, game -> brokenRolledBack(outcome, game) }
    }

    /**
     * A Failed outcome must carry a diagnostic naming the mismatched call, and glow must still be
     * unpatched, showing the rollback left the game class as it was.
     */
    private fun brokenRolledBack(outcome: ActivationOutcome, game: GameLoader) {
        assertTrue(outcome is ActivationOutcome.Failed, outcome.toString())
        val diagnostic = (outcome as ActivationOutcome.Failed).diagnostic
        assertTrue(diagnostic.contains("not a call of java.lang.String.strip()"), diagnostic)
        assertEquals("glow 3", game.glow(3))
    }
}
