// Stand-in for the game's NoopRenderer (not available here): the renderer that draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class NoopRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
    public NoopRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
