package dev.marrow.modulo.engine.game.alias

import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.content.spec.VoxelShapeSpec

import net.minecraft.core.BlockPos
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/**
 * A block whose hardness, shapes and state axes come from a resident [BlockSpec].
 */
open class ModuloBlock(properties: BlockBehaviour.Properties, spec: BlockSpec) : Block(prepare(properties, spec)) {

    /**
     * Captured at construction. A negative value keeps destroy progress at zero whatever the
     * properties say.
     */
    private val declaredHardness = spec.hardness

    /** While set, the block cannot be broken: its destroy progress is zero. */
    @Volatile
    var tombstoneMode: Boolean = false

    /** Engages [tombstoneMode]. */
    fun enterTombstoneMode() {
        tombstoneMode = true
    }

    /** Zero progress while tombstoned or when the spec declares a negative hardness; otherwise vanilla's. */
    override fun getDestroyProgress(
        state: BlockState,
        player: Player,
        level: BlockGetter,
        pos: BlockPos,
    ): Float =
        if (tombstoneMode || declaredHardness < 0f) 0f else super.getDestroyProgress(state, player, level, pos)

    /**
     * Adds one [ModuloProperty] per axis of the schema armed by [constructing]; adds nothing when no
     * schema is armed on this thread.
     */
    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        // This runs inside Block's constructor, before this class's fields are assigned, so the
        // schema comes from the thread-local and not from spec.
        constructionSchema.get()?.properties?.forEach { builder.add(ModuloProperty(it.name, it.values)) }
    }

    /**
     * Every state shares one outline; state, position and context are ignored.
     */
    override fun getShape(
        state: BlockState,
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
    ): VoxelShape = outline

    // Where the spec carries no separate collision shape, collision is the outline.
    private val outline: VoxelShape = shapeOf(spec.outlineShape)
    /**
     * With a null collisionShape, collision is the outline. With EMPTY it is Shapes.empty(), and
     * prepare also sets noCollision.
     */
    private val collision: VoxelShape = spec.collisionShape?.let { shapeOf(it) } ?: outline

    override fun getCollisionShape(
        state: BlockState,
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
    ): VoxelShape = collision

    companion object {
        /**
         * The schema for the block being constructed on this thread, read by [createBlockStateDefinition]
         * while [Block]'s constructor runs.
         */
        private val constructionSchema = ThreadLocal<StateSchema?>()

        /**
         * Runs [block] with [schema] armed for state-definition construction on this thread, and clears
         * it afterwards.
         */
        fun <T> constructing(schema: StateSchema, block: () -> T): T {
            // Armed before block runs, so a constructor called inside it on this thread sees the
            // schema.
            constructionSchema.set(schema)
            try {
                return block()
            } finally {
                // Cleared even when construction throws, so a stale schema never reaches the next
                // block built on this thread.
                constructionSchema.remove()
            }
        }

        /**
         * Runs before the superclass constructor, because its result is the argument passed to
         * Block.
         */
        private fun prepare(
            properties: BlockBehaviour.Properties,
            spec: BlockSpec,
        ): BlockBehaviour.Properties {
            // An EMPTY collision shape means the block has no collision.
            if (spec.collisionShape == VoxelShapeSpec.EMPTY) properties.noCollision()
            return properties
        }

        fun shapeOf(spec: VoxelShapeSpec): VoxelShape {
            val boxes = spec.boxes
            // An empty list needs this early return, since reduce throws on no elements.
            if (boxes.isEmpty()) return Shapes.empty()
            // Boxes are unioned pairwise: three boxes a, b, c become or(or(a, b), c).
            return boxes
                .map { Block.box(it.minX, it.minY, it.minZ, it.maxX, it.maxY, it.maxZ) }
                .reduce { first, second -> Shapes.or(first, second) }
        }
    }
}
