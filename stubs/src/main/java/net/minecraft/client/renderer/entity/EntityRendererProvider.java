// Stand-in for the game's EntityRendererProvider (not available here): makes the renderer of an entity
// type from the client's rendering context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with; the stand-in draws nothing, so it carries nothing. */
    class Context {
    }
}
