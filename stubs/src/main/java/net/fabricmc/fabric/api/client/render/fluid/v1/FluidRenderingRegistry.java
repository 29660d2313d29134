// Stand-in for Fabric API's FluidRenderingRegistry (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.fabricmc.fabric.impl.client.rendering.fluid.FluidRenderingRegistryImpl;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;

public final class FluidRenderingRegistry {
    public static void register(Fluid fluid, FluidModel.Unbaked model) {
        FluidRenderingRegistryImpl.register(fluid, model);
    }
}
