/*
 * Gathers the codec objects for each content spec kind under one set of constants, so that callers
 * reach them through this holder.
 */
package dev.marrow.modulo.content.spec

import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey

internal object ContentSpecCodecs {

    @JvmField val CONTENT_KEY: Codec<ContentKey> = ContentKeyCodec
    @JvmField val STATE_SCHEMA: Codec<StateSchema> = StateSchemaCodec
    @JvmField val ITEM: Codec<ItemSpec> = ItemSpecCodec
    @JvmField val BLOCK: Codec<BlockSpec> = BlockSpecCodec
    @JvmField val MENU: Codec<MenuSpec> = MenuSpecCodec
    @JvmField val FLUID: Codec<FluidSpec> = FluidSpecCodec
    @JvmField val ENTITY: Codec<EntitySpec> = EntitySpecCodec
    @JvmField val SOUND: Codec<SoundEventSpec> = SoundEventSpecCodec
    @JvmField val PARTICLE: Codec<ParticleSpec> = ParticleSpecCodec
    @JvmField val STATUS_EFFECT: Codec<StatusEffectSpec> = StatusEffectSpecCodec
    val DATA_COMPONENT: Codec<DataComponentSpec> = DataComponentSpecCodec
}
