// Stand-in for the game's EntityRenderDispatcher (not served here): only the members this project uses, state kept for real.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private Entity crosshairPickEntity;

    public void prepare(Entity crosshairPickEntity) {
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public Entity crosshairPickEntity() {
        return crosshairPickEntity;
    }
}
