// Stand-in for Fabric API's FluidRenderingRegistryImpl (not served here): only the members this project uses, state kept for real.
package net.fabricmc.fabric.impl.client.rendering.fluid;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.world.level.material.Fluid;

public final class FluidRenderingRegistryImpl {
    private static final Map<Fluid, FluidModel.Unbaked> MODELS = new HashMap<>();
    private static final Map<Fluid, FluidRenderHandler> HANDLERS = new HashMap<>();

    public static void register(Fluid fluid, FluidModel.Unbaked model) {
        MODELS.put(fluid, model);
        HANDLERS.put(fluid, state -> model.tintSource().color(state));
    }

    public static FluidModel.Unbaked model(Fluid fluid) {
        return MODELS.get(fluid);
    }
}
