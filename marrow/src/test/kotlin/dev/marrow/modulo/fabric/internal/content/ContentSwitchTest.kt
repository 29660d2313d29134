/*
 * Writes a registry delta and a resource pack to temp files, verifies them with
 * ContentSwitch.verify, then runs switch and retire on a worker thread while the client thread
 * serves the tasks they submit. The first test checks each mounted effect (registry entry,
 * selected resource pack, data pack offered to discovery, entity attributes and renderer) and that
 * retire removes it again. The second registers a client-local item under the delta's key first,
 * to show the switch refuses the collision and adds nothing. Delta entries take the current size
 * of their registry as raw id, so they append directly after existing content.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.Sha256
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.engine.delta.RegistryDeltaEntry
import dev.marrow.modulo.engine.delta.RegistryDeltaSection
import dev.marrow.modulo.fabric.internal.engine.CachedContent
import dev.marrow.modulo.fabric.internal.engine.CachedDelta
import dev.marrow.modulo.fabric.internal.engine.CachedPack
import dev.marrow.modulo.fabric.internal.engine.WireKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import net.minecraft.client.Minecraft
import net.minecraft.client.main.GameConfig
import net.minecraft.client.renderer.entity.EntityRenderers
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.ai.attributes.DefaultAttributes
import net.minecraft.world.item.Item
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A server's registry delta and resource pack are mounted on the client and taken back out. */
class ContentSwitchTest {
    @TempDir
    lateinit var directory: Path

    private val relic = Identifier.fromNamespaceAndPath("demo", "relic")
    private val owner = SyncPackageIdentity(PackageId("demo:claims"), BuildId("b1"), "claims.jar")

    private fun digest(path: Path) =
        Sha256(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path))))

    /**
     * The delta holds two sections, item demo:relic at the given watermark and entity demo:golem
     * at the current entity type count, with each registry's watermark recorded alongside.
     */
    private fun delta(watermark: Int): CachedDelta {
        val entry = RegistryDeltaEntry(ContentKey("demo:relic"), watermark, true, DurableSpec.Item(ItemSpec(ContentKey("demo:relic"))))
        val entities = BuiltInRegistries.ENTITY_TYPE.size()
        val golem = RegistryDeltaEntry(ContentKey("demo:golem"), entities, true, DurableSpec.Entity(EntitySpec(ContentKey("demo:golem"))))
        val delta = RegistryDelta(
            1, mapOf("minecraft:item" to watermark, "minecraft:entity_type" to entities), emptyMap(),
            listOf(RegistryDeltaSection("minecraft:item", null, false, listOf(entry)), RegistryDeltaSection("minecraft:entity_type", null, false, listOf(golem))),
        )
        // The digest is computed from the file as written, so it matches the encoded bytes verify
        // reads.
        val path = Files.write(directory.resolve("delta.bin"), RegistryDeltaCodec.encode(delta))
        return CachedDelta(path, digest(path))
    }

    /**
     * A minimal pack with pack.mcmeta and one en_us name for demo:relic, owned by demo:claims and
     * tagged with the server wire.
     */
    private fun pack(): CachedPack {
        val path = directory.resolve("claims-pack.zip")
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            zip.putNextEntry(ZipEntry("pack.mcmeta"))
            zip.write("""{"pack":{"description":"claims"}}""".encodeToByteArray())
            zip.putNextEntry(ZipEntry("assets/demo/lang/en_us.json"))
            zip.write("""{"item.demo.relic":"Relic"}""".encodeToByteArray())
        }
        return CachedPack(owner, path, digest(path), null, Files.size(path), WireKind.SERVER)
    }

    /** Runs [work] off the client thread while the client thread runs the tasks it submits. */
    private fun <T> onWorker(minecraft: Minecraft, work: () -> T): T {
        // supplyAsync runs work on the common pool while managedBlock keeps the client thread
        // running its queued tasks until the future is done; join then returns the result or
        // rethrows the failure.
        val result = CompletableFuture.supplyAsync(work)
        minecraft.managedBlock { result.isDone }
        return result.join()
    }

    @Test
    fun deltaAndPacksAreMountedThenRetired() {
        SnapshotRetirement.initializeVerifiedSnapshotNamespace()
        val minecraft = Minecraft(GameConfig(directory, GameConfig.QuickPlayData(null, GameConfig.QuickPlayDisabled())))
        val watermark = BuiltInRegistries.ITEM.size()
        // The bridge is bound to this data-pack set, so the ids serverDataPacks lists come from
        // it; the 7 shows up in the expected id below.
        val dataPacks = ConnectionServerDataPacks(7)
        ClientDataPackBridge.bind(dataPacks)
        val switch = ContentSwitch(minecraft, dataPacks)
        val verified = switch.verify(CachedContent(delta(watermark), listOf(pack())))

        assertTrue(onWorker(minecraft) { switch.switch(verified, CollectedContentFactories()) })
        val item = BuiltInRegistries.ITEM.getValue(relic)
        assertNotNull(item)
        // The relic's raw id equals the watermark, so it was appended directly after the existing
        // items.
        assertEquals(watermark, BuiltInRegistries.ITEM.getId(item))
        // The resource pack is selected under an id built from the owner's package, demo:claims.
        assertEquals(setOf("modulo/demo:claims"), minecraft.resourcePackRepository.getSelectedIds())
        assertEquals(listOf("modulo/data/7/1/demo:claims"), serverDataPacks())
        val golem = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.fromNamespaceAndPath("demo", "golem"))
        // The golem entity gets default attributes and a renderer as well as its registry entry.
        assertTrue(DefaultAttributes.hasSupplier(golem))
        assertNotNull(EntityRenderers.provider(golem))

        // retire undoes every effect checked above: the relic is gone, the item count is back at
        // the watermark, and no packs, attributes or renderer remain.
        assertTrue(onWorker(minecraft) { switch.retire() })
        assertFalse(BuiltInRegistries.ITEM.containsKey(relic))
        assertEquals(watermark, BuiltInRegistries.ITEM.size())
        assertEquals(emptySet<String>(), minecraft.resourcePackRepository.getSelectedIds())
        assertEquals(emptyList<String>(), serverDataPacks())
        assertFalse(DefaultAttributes.hasSupplier(golem) || EntityRenderers.provider(golem) != null)
        // Unbinding keeps this test's data packs from leaking into later discovery.
        ClientDataPackBridge.unbind(dataPacks)
    }

    /** What the data-pack discovery of the client (ModResourcePackCreatorMixin) is handed. */
    private fun serverDataPacks(): List<String> = ArrayList<String>().also { ids -> ClientDataPackBridge.appendTo { ids += it.id } }

    @Test
    fun aDeltaCollidingWithAClientLocalEntryIsRefused() {
        val minecraft = Minecraft(GameConfig(directory, GameConfig.QuickPlayData(null, GameConfig.QuickPlayDisabled())))
        val watermark = BuiltInRegistries.ITEM.size()
        val switch = ContentSwitch(minecraft)
        val verified = switch.verify(CachedContent(delta(watermark)))
        // A local item is registered under demo:relic at the watermark, the same raw id the
        // delta's entry expects.
        ClientRegistrySurgeon.mutable("minecraft:item", true) {
            Item(Item.Properties()).also { local ->
                ClientRegistrySurgeon.stageIntrusiveHolder("minecraft:item", local, local.builtInRegistryHolder())
                ClientRegistrySurgeon.register("minecraft:item", ContentKey("demo:relic"), local)
            }
        }
        try {
            // The refusal message names the colliding key, and the count stays at watermark + 1,
            // so the switch added nothing beyond the local item.
            val refusal = assertThrows(ContentStageException::class.java) { switch.switch(verified, CollectedContentFactories()) }
            assertTrue(refusal.message!!.contains("collides with delta entry demo:relic"), refusal.message)
            assertEquals(watermark + 1, BuiltInRegistries.ITEM.size())
        } finally {
            // The finally block truncates to the watermark, removing the local item whether or not
            // the assertions passed.
            ClientRegistrySurgeon.truncate("minecraft:item", watermark)
        }
    }
}
