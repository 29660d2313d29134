package dev.marrow.modulo.engine

import dev.marrow.modulo.common.Codec
import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.DataComponentSpec
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.protocol.codec.BoundedInput
import dev.marrow.modulo.protocol.codec.BoundedOutput

/**
 * Spec values of registry content that can be persisted and decoded again
 * through [CODEC].
 */
public sealed interface DurableSpec {
    public val key: ContentKey

    public data class Block(val spec: BlockSpec) : DurableSpec {
        override val key: ContentKey get() = spec.key
    }

    /**
     * Still and flowing entries share `spec.key`, so only `flowing` tells the two apart. Equality
     * and the codec must both take it into account.
     */
    public data class Fluid(
        val spec: FluidSpec,
        /** Whether this is the flowing entry rather than the still one. */
        val flowing: Boolean,
    ) : DurableSpec {
        override val key: ContentKey get() = spec.key
    }

    public data class Item(val spec: ItemSpec) : DurableSpec {
        override val key: ContentKey get() = spec.key
    }

    /**
     * A block entity type, tied to the block it belongs to.
     */
    public data class BlockEntity(
        override val key: ContentKey,
        val blockKey: ContentKey,
        val ticking: Boolean,
    ) : DurableSpec

    public data class Entity(val spec: EntitySpec) : DurableSpec {
        override val key: ContentKey get() = spec.key
    }

    public data class DataComponent(
        val spec: DataComponentSpec,
    ) : DurableSpec {
        override val key: ContentKey get() = spec.key
    }

    public companion object {
        public val CODEC: Codec<DurableSpec> = DurableSpecCodec

        /**
         * The `Int.MAX_VALUE` bound means encoding is not size-limited here. A size limit has to
         * be enforced by the caller.
         */
        public fun bytes(spec: DurableSpec): ByteArray =
            BoundedOutput(Int.MAX_VALUE).also { CODEC.encode(spec, it) }.toByteArray()

        // Decoding must consume every byte; trailing data is rejected.
        public fun decode(bytes: ByteArray): DurableSpec {
            // Passing `bytes.size` lets the whole array be read. `Int.MAX_VALUE` places no extra
            // cap on the decode.
            val input = BoundedInput.wrapForCodec(bytes, bytes.size, Int.MAX_VALUE)
            val spec = CODEC.decode(input)
            input.requireExhausted()
            return spec
        }
    }
}
