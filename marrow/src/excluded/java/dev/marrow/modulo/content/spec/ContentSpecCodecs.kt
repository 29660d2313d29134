/*
 * Groups the spec codecs in one object, each field pointing at its codec singleton.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey

import kotlin.jvm.JvmField

/** Shared codecs for the content spec types. */
public object ContentSpecCodecs {
    @JvmField
    public val CONTENT_KEY: Codec<ContentKey> = ContentKeyCodec

    @JvmField
    public val ITEM: Codec<ItemSpec> = ItemSpecCodec

    @JvmField
    public val BLOCK: Codec<BlockSpec> = BlockSpecCodec

    @JvmField
    public val FLUID: Codec<FluidSpec> = FluidSpecCodec

    @JvmField
    public val ENTITY: Codec<EntitySpec> = EntitySpecCodec

    public val DATA_COMPONENT: Codec<DataComponentSpec> = DataComponentSpecCodec
}
