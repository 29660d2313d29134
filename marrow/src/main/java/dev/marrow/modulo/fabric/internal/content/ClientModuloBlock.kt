/*
 * Client block whose outline and collision shapes are fixed at construction from a block spec, and
 * whose state properties come from a schema bound to the current thread. The Block constructor
 * builds the state definition before this subclass's fields are set, so callers must create the
 * block inside constructing for properties to apply.
 */
package dev.marrow.modulo.fabric.internal.content

import dev.marrow.modulo.content.spec.BlockSpec
import dev.marrow.modulo.content.spec.StateSchema
import dev.marrow.modulo.content.spec.VoxelShapeSpec

import net.minecraft.core.BlockPos
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

/** Client block with collision/outline shapes and state properties taken from the construction-time schema. */
open class ClientModuloBlock(
    properties: BlockBehaviour.Properties,
    spec: BlockSpec,
) : Block(properties) {

    private val outline: VoxelShape = shapeOf(spec.outlineShape)
    /**
     * A null collision shape falls back to the outline, so both queries return the same boxes.
     */
    private val collision: VoxelShape = spec.collisionShape?.let(::shapeOf) ?: outline

    public override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        // With no schema bound, no properties are added and the block has a single state.
        constructionSchema.get()?.properties?.forEach { builder.add(ClientModuloProperty(it.name, it.values)) }
    }

    public override fun getShape(state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext): VoxelShape = outline

    public override fun getCollisionShape(state: BlockState, level: BlockGetter, pos: BlockPos, context: CollisionContext): VoxelShape = collision

    companion object {
        private val constructionSchema = ThreadLocal<StateSchema?>()

        /** Runs [block] with [schema] bound so [createBlockStateDefinition] can read its properties. */
        fun <T> constructing(schema: StateSchema, block: () -> T): T {
            constructionSchema.set(schema)
            try {
                return block()
            } finally {
                // Clearing in finally, even when block throws, stops later blocks on this thread
                // from inheriting the schema.
                constructionSchema.remove()
            }
        }

        fun shapeOf(spec: VoxelShapeSpec): VoxelShape {
            // Boxes use Block.box coordinates in sixteenths of a block; two boxes become
            // Shapes.or(first, second).
            if (spec.boxes.isEmpty()) return Shapes.empty()
            return spec.boxes
                .map { Block.box(it.minX, it.minY, it.minZ, it.maxX, it.maxY, it.maxZ) }
                .reduce { acc, shape -> Shapes.or(acc, shape) }
        }
    }
}
