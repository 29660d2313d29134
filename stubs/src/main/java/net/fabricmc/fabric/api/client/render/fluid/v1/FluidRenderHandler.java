// Stand-in for Fabric API's FluidRenderHandler (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.world.level.block.state.BlockState;

public interface FluidRenderHandler {
    int getFluidColor(BlockState state);
}
