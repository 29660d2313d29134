/*
 * Block entity that only forwards its type, position and state to BlockEntity, adding no
 * behaviour.
 */
package dev.marrow.modulo.fabric.internal.content

import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState

class ClientModuloBlockEntity(type: BlockEntityType<*>, pos: BlockPos, state: BlockState) :
    BlockEntity(type, pos, state)
