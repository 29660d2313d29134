// Stand-in: part of the small example client extension (a "slice") that the server stand-in offers.
package demo.beacon

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.engine.Declared
import dev.marrow.modulo.engine.DurableSpec
import dev.marrow.modulo.engine.Installed
import dev.marrow.modulo.engine.RegistryKind
import net.minecraft.world.item.Item

/**
 * The slice's own items (the delta names this kind for them): each is built by the factory the slice declares,
 * a plain item whose durable spec is its key alone.
 */
object RelicKind : RegistryKind<Item, Any, Unit> {
    override val id = "demo:relic_item"
    override val registry = "minecraft:item"
    override val ledgered = true
    override val intrusive = true

    override fun intrusiveHolder(value: Item): Any = value.builtInRegistryHolder()

    override val extraCodec: Codec<Unit> = object : Codec<Unit> {
        override fun encode(value: Unit, output: BoundedOutput) {}
        override fun decode(input: BoundedInput) {}
    }

    override fun extra(value: Item) = Unit

    override fun construct(key: ContentKey, factory: (Installed) -> Any, installed: Installed): Item = factory(installed) as Item

    override fun durable(key: ContentKey, value: Item, declared: Declared): DurableSpec = DurableSpec.Item(ItemSpec(key))
}
