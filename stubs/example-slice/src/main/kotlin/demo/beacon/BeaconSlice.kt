// Stand-in: the small example client extension (a "slice", as a server's mod would ship one) that the server stand-in offers.
package demo.beacon

import dev.marrow.modulo.client.ClientContentFactories
import dev.marrow.modulo.client.ClientContext
import dev.marrow.modulo.client.ClientSlice
import dev.marrow.modulo.common.Codecs
import dev.marrow.modulo.common.configChannel
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.common.content.DataType
import dev.marrow.weave.weave
import net.minecraft.core.registries.Registries
import net.minecraft.locale.Language
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item

/**
 * Opens the `demo:echo` channel and answers each server message on it, counts its visits in the
 * per-server DataAccess, opens the live surface `demo:sign` that the server paints, and patches the game's
 * Language.getOrDefault while it is active: item and block names get a `*` in front. Its item `demo:relic` (the delta
 * names RelicKind for it) is built by the factory it declares, which places the item in the ingredients tab.
 */
object BeaconSlice : ClientSlice {
    val ECHO = configChannel("demo:echo", Codecs.STRING)
    val VISITS = DataType("demo:visits", 1, Codecs.INT)
    val SIGN = ContentKey("demo:sign")

    val RELIC = ContentKey("demo:relic")
    val INGREDIENTS: ResourceKey<net.minecraft.world.item.CreativeModeTab> =
        ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("ingredients"))

    override fun prepare(content: ClientContentFactories) {
        content.declare(RelicKind, RELIC) {
            Item(Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.parse(RELIC.value))))
                .also { relic -> content.creativeTab(INGREDIENTS, relic) }
        }
    }

    override fun activate(context: ClientContext) {
        val visits = (context.data.get(VISITS) ?: 0) + 1
        context.data.set(VISITS, visits)
        println("[demo:beacon] activated, visit $visits to this server")
        val echo = context.channels.sender(ECHO)
        context.channels.receive(ECHO) { message ->
            println("[demo:beacon] server says: ${message.value}")
            echo.send("echo of '${message.value}' (visit $visits)").whenComplete { _, failure ->
                if (failure != null) println("[demo:beacon] answer not sent: $failure")
            }
        }
        val surface = context.surfaces.surface(SIGN, 4, 4)
        println("[demo:beacon] live surface ${surface.textureId} ${surface.width}x${surface.height}")
        Language::getOrDefault.weave<Language, String, String, String>().member { key, fallback ->
            val text = invoke(key, fallback)
            if (key.startsWith("item.") || key.startsWith("block.")) "* $text" else text
        }
    }
}
