// Stand-in for the game's EntityRenderDispatcher (not available here): decides which entities are drawn;
// nothing is drawn here, but the decision is kept: an entity is drawn while it is in the level and in view.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ,
            float partialTick) {
        return !entity.isRemoved() && frustum.isVisible(entity.getBoundingBox());
    }
}
