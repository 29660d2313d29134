/*
 * Writes each durable spec variant as a one-byte tag followed by that variant's fields, handing
 * nested specs and keys to the shared content spec codecs, and reads it back by dispatching on the
 * tag. Decoding must consume fields in exactly the order encoding wrote them, because the stream
 * carries no field names here.
 */
package dev.marrow.modulo.engine

import dev.marrow.modulo.common.BoundedInput
import dev.marrow.modulo.common.BoundedOutput
import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.content.spec.ContentSpecCodecs

internal object DurableSpecCodec : Codec<DurableSpec> {
    /**
     * These tag values tell the variants apart on the wire, so changing or reusing one makes
     * earlier encoded data decode as another variant or fail.
     */
    private const val TAG_BLOCK: Int = 1
    private const val TAG_FLUID: Int = 2
    private const val TAG_ITEM: Int = 3
    private const val TAG_BLOCK_ENTITY: Int = 4
    private const val TAG_ENTITY: Int = 5
    private const val TAG_DATA_COMPONENT: Int = 6

    override fun encode(value: DurableSpec, output: BoundedOutput) {
        when (value) {
            is DurableSpec.Block -> {
                output.writeByte(TAG_BLOCK)

                ContentSpecCodecs.BLOCK.encode(value.spec, output)
            }
            is DurableSpec.Fluid -> {
                output.writeByte(TAG_FLUID)
                // The flowing flag goes before the fluid spec, so decode reads it first.
                output.writeBool(value.flowing)

                ContentSpecCodecs.FLUID.encode(value.spec, output)
            }
            is DurableSpec.Item -> {
                output.writeByte(TAG_ITEM)

                ContentSpecCodecs.ITEM.encode(value.spec, output)
            }
            is DurableSpec.BlockEntity -> {
                output.writeByte(TAG_BLOCK_ENTITY)

                ContentSpecCodecs.CONTENT_KEY.encode(value.key, output)
                // The key comes before the block key and then the ticking flag; decode reads the
                // two keys in this same order.
                ContentSpecCodecs.CONTENT_KEY.encode(value.blockKey, output)
                output.writeBool(value.ticking)
            }
            is DurableSpec.Entity -> {
                output.writeByte(TAG_ENTITY)

                ContentSpecCodecs.ENTITY.encode(value.spec, output)
            }
            is DurableSpec.DataComponent -> {
                output.writeByte(TAG_DATA_COMPONENT)

                ContentSpecCodecs.DATA_COMPONENT.encode(value.spec, output)
            }
        }
    }

    /**
     * The tag is read unsigned, so it falls in 0 to 255, and any value outside 1 to 6, including
     * 0, throws.
     */
    override fun decode(input: BoundedInput): DurableSpec = when (val tag = input.readUnsignedByte()) {
        TAG_BLOCK -> DurableSpec.Block(ContentSpecCodecs.BLOCK.decode(input))
        TAG_FLUID -> {
            val flowing = input.readBool()

            // The flowing flag was read into a local earlier because it comes before the spec on
            // the wire but is passed after it here.
            DurableSpec.Fluid(ContentSpecCodecs.FLUID.decode(input), flowing)
        }
        TAG_ITEM -> DurableSpec.Item(ContentSpecCodecs.ITEM.decode(input))
        TAG_BLOCK_ENTITY ->
            DurableSpec.BlockEntity(
                ContentSpecCodecs.CONTENT_KEY.decode(input),
                ContentSpecCodecs.CONTENT_KEY.decode(input),
                input.readBool(),
            )
        TAG_ENTITY -> DurableSpec.Entity(ContentSpecCodecs.ENTITY.decode(input))
        TAG_DATA_COMPONENT -> DurableSpec.DataComponent(ContentSpecCodecs.DATA_COMPONENT.decode(input))
        else -> throw IllegalArgumentException("Unknown durable spec tag $tag")
    }
}
