// Stand-in: the content a modulo game server would offer, read from plain files (no such server can be had here).
package dev.marrow.stubs.server

import dev.marrow.modulo.common.BuildId
import dev.marrow.modulo.common.PackageId
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.delta.RegistryDelta
import dev.marrow.modulo.engine.delta.RegistryDeltaCodec
import dev.marrow.modulo.engine.delta.RegistryDeltaEntry
import dev.marrow.modulo.engine.delta.RegistryDeltaSection
import dev.marrow.modulo.protocol.Digest
import dev.marrow.modulo.protocol.NamespacedId
import dev.marrow.modulo.protocol.client.SyncBlobEntry
import dev.marrow.modulo.protocol.client.SyncBlobKind
import dev.marrow.modulo.protocol.client.SyncPackageIdentity
import dev.marrow.modulo.protocol.client.SyncProfileOffer
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks

/**
 * The folder's files as the offers of a proxy (`modulo:proxy`) and its game server (`modulo:server`):
 * - `pack/`: a resource pack folder (assets and data, tags included), offered as one zip (fixed entry
 *   times, so the same folder gives the same digest on every start);
 * - `delta.json`: the registry delta's blocks and items, encoded with the project's RegistryDeltaCodec
 *   above the vanilla registry sizes of the stand-in game (an item with a `kind` is one a slice declares);
 * - `received-channels.txt`: the channels the server takes from clients, one a line, `#` comments (the offer's received
 *   channels; a client's extensions send only on these);
 * - `slices/`: the client slice jars in it; each names its package in `META-INF/modulo/slice.json`.
 */
internal class ServedContent(val folder: Path) {
    class Blob(val label: String, val kind: SyncBlobKind, val packageIndex: Int?, val bytes: ByteArray) {
        val digest: Digest = Digest.sha256(bytes)
        fun entry() = SyncBlobEntry(kind, packageIndex, digest, bytes.size.toLong())
    }

    val blobs: List<Blob>
    val proxyOffer: SyncProfileOffer
    val serverOffer: SyncProfileOffer
    var deltaSummary = "no delta"
        private set
    /** The tags of the pack's data (`data/<namespace>/tags/<registry>/<path>.json`), by registry id, as a server loads them. */
    val tags: Map<String, Map<String, List<String>>>

    init {
        val slices = Files.list(folder.resolve("slices")).use { files -> files.filter { it.name.endsWith(".jar") }.sorted().toList() }
        val packages = slices.map { jar -> packageOf(jar) }.sorted()
        val found = ArrayList<Blob>()
        for (jar in slices) {
            val identity = packageOf(jar)
            found += Blob("slice ${jar.name}", SyncBlobKind.CLIENT_SLICE, packages.indexOf(identity), Files.readAllBytes(jar))
        }
        val pack = folder.resolve("pack")
        if (pack.isDirectory() && packages.isNotEmpty()) {
            // The pack belongs to the first package, as a server mod's assets would.
            found += Blob("resource pack pack/", SyncBlobKind.ASSET, 0, zip(pack))
        }
        tags = if (pack.isDirectory()) tags(pack.resolve("data")) else emptyMap()
        val deltaFile = folder.resolve("delta.json")
        if (Files.exists(deltaFile)) {
            found += Blob("registry delta delta.json", SyncBlobKind.REGISTRY_DELTA, null, delta(Files.readString(deltaFile)))
        }
        blobs = found.sortedWith(compareBy<Blob> { it.kind }.thenBy { it.digest.hex() })
        val channelsFile = folder.resolve("received-channels.txt")
        val received = if (Files.exists(channelsFile)) Files.readAllLines(channelsFile).map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") } else emptyList()
        // A modulo network is a proxy and a game server: the proxy wire carries the packages (slices, their pack) and
        // the config lane; the server wire carries the registry delta, which the client takes only from it.
        val packaged = blobs.filter { it.kind != SyncBlobKind.REGISTRY_DELTA }
        val registry = blobs.filter { it.kind == SyncBlobKind.REGISTRY_DELTA }
        proxyOffer = SyncProfileOffer("stand-in:network", fingerprint(packaged), packages, packaged.map { it.entry() }, received.sorted().map(NamespacedId::parse))
        serverOffer = SyncProfileOffer("stand-in:server", fingerprint(registry), emptyList(), registry.map { it.entry() })
    }

    private fun fingerprint(blobs: List<Blob>) = Digest.sha256(blobs.joinToString(",") { it.digest.hex() }.encodeToByteArray())

    private fun packageOf(jar: Path): SyncPackageIdentity {
        val manifest = java.util.zip.ZipFile(jar.toFile()).use { zip ->
            val entry = zip.getEntry("META-INF/modulo/slice.json") ?: error("$jar has no META-INF/modulo/slice.json")
            Json.parseToJsonElement(zip.getInputStream(entry).readAllBytes().decodeToString()).jsonObject
        }
        return SyncPackageIdentity(
            PackageId(manifest.getValue("package").jsonPrimitive.content),
            BuildId(manifest.getValue("buildId").jsonPrimitive.content),
            jar.name,
        )
    }

    private fun tags(data: Path): Map<String, Map<String, List<String>>> {
        if (!data.isDirectory()) return emptyMap()
        val found = java.util.TreeMap<String, java.util.TreeMap<String, List<String>>>()
        val files = Files.walk(data).use { walk -> walk.filter { Files.isRegularFile(it) && it.name.endsWith(".json") }.toList() }
        for (file in files) {
            // <namespace>/tags/<registry>/<path>.json
            val parts = data.relativize(file).toString().replace('\\', '/').removeSuffix(".json").split('/')
            if (parts.size < 4 || parts[1] != "tags") continue
            val values = Json.parseToJsonElement(Files.readString(file)).jsonObject["values"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
            found.getOrPut("minecraft:${parts[2]}") { java.util.TreeMap() }["${parts[0]}:${parts.drop(3).joinToString("/")}"] = values
        }
        return found
    }

    private fun zip(root: Path): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { out ->
            // Stored as is (no compression), so the pack is big enough to travel in several chunks.
            out.setLevel(0)
            val files = Files.walk(root).use { walk -> walk.filter(Files::isRegularFile).toList() }
                .sortedBy { root.relativize(it).toString() }
            for (file in files) {
                val entry = ZipEntry(root.relativize(file).toString().replace('\\', '/'))
                entry.time = 0L
                out.putNextEntry(entry)
                out.write(Files.readAllBytes(file))
                out.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    /**
     * `{"blocks":[{"key":"demo:marble","hardness":2.0}],"items":[{"key":"demo:marble","block":"demo:marble"}]}`:
     * blocks without states get one state each; ids start at the stand-in game's vanilla sizes. The entries
     * are kind-less (no slice declares a factory for them), so the client builds each from its spec.
     */
    private fun delta(text: String): ByteArray {
        val root = Json.parseToJsonElement(text).jsonObject
        // The server's own registries hold the vanilla entries before anything is appended.
        Blocks.AIR
        Items.AIR
        val blockWatermark = BuiltInRegistries.BLOCK.size()
        val stateWatermark = Block.BLOCK_STATE_REGISTRY.size()
        val itemWatermark = BuiltInRegistries.ITEM.size()
        val blocks = root.sortedByKey("blocks").mapIndexed { index, element ->
            val block = element.jsonObject
            val key = ContentKey(block.getValue("key").jsonPrimitive.content)
            val spec = BlockSpec(key, hardness = block["hardness"]?.jsonPrimitive?.float ?: 1.5f)
            RegistryDeltaEntry(key, blockWatermark + index, true, DurableSpec.Block(spec), stateIdBase = stateWatermark + index, stateCount = 1)
        }
        // An item with a "kind" is built by the factory a slice declares under that kind (the slice's own item);
        // its section follows the kind-less one, so the raw ids still count up section by section.
        val items = root.sortedByKey("items").sortedBy { it.jsonObject.text("kind") != null }.mapIndexed { index, element ->
            val item = element.jsonObject
            val key = ContentKey(item.getValue("key").jsonPrimitive.content)
            val spec = ItemSpec(key, blockKey = item.text("block")?.let(::ContentKey))
            val kind = item.text("kind")
            kind to RegistryDeltaEntry(key, itemWatermark + index, kind == null, DurableSpec.Item(spec))
        }
        val sections = buildList {
            if (blocks.isNotEmpty()) add(RegistryDeltaSection("minecraft:block", null, true, blocks))
            items.groupBy({ it.first }, { it.second }).forEach { (kind, entries) -> add(RegistryDeltaSection("minecraft:item", kind, false, entries)) }
        }
        val delta = RegistryDelta(
            1,
            buildMap {
                if (blocks.isNotEmpty()) put("minecraft:block", blockWatermark)
                if (items.isNotEmpty()) put("minecraft:item", itemWatermark)
            },
            if (blocks.isNotEmpty()) mapOf("minecraft:block" to stateWatermark) else emptyMap(),
            sections,
        )
        deltaSummary = "blocks from #$blockWatermark (states from #$stateWatermark), items from #$itemWatermark"
        return RegistryDeltaCodec.encode(delta)
    }

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

    /** A section's entries go in key order, their raw ids counting up from the watermark. */
    private fun JsonObject.sortedByKey(name: String) =
        this[name]?.jsonArray.orEmpty().sortedBy { it.jsonObject.getValue("key").jsonPrimitive.content }
}
