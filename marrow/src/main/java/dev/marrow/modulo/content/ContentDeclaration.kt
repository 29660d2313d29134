package dev.marrow.modulo.content

import dev.marrow.modulo.common.content.ContentKey
import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.EntitySpec
import dev.marrow.modulo.content.spec.FluidSpec
import dev.marrow.modulo.content.spec.ItemSpec
import dev.marrow.modulo.content.spec.StateSchema

/**
 * What was declared for one entry: the delta payload, plus the optional behaviour specs
 * (state schema, block, fluid, entity and item specs).
 */
public data class ContentDeclaration(
    val payload: DeltaPayload,
    val stateSchema: StateSchema? = null,
    val blockEntity: Boolean = false,
    /** The block's runtime spec. */
    val blockSpec: BlockSpec? = null,
    /** The fluid's runtime spec. */
    val fluidSpec: FluidSpec? = null,
    /** The fluid's state count recorded at declaration. */
    val fluidStateCount: Int? = null,
    /** The entity's runtime spec. */
    val entitySpec: EntitySpec? = null,
    /** The item's runtime spec. */
    val itemSpec: ItemSpec? = null,
    /** The vanilla registry id a native resolves to, if any. */
    val nativeTarget: ContentKey? = null,
)
