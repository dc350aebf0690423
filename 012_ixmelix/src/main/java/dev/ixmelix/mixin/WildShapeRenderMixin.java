/*
 * Client-side render hook that makes a player invisible while their entity id is in
 * IxmeLixClient.WILD_SHAPED. It does this by answering false to the dispatcher's
 * shouldRender check.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.IxmeLixClient;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wild Shape: hide a transformed player from rendering. */
@Mixin(EntityRenderDispatcher.class)
public abstract class WildShapeRenderMixin {
    /**
     * Returning false at the head skips the vanilla frustum and distance tests entirely for
     * matched entities.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, remap = false)
    private <E extends Entity> void dnd$wildShape(E entity, Frustum frustum,
            double cx, double cy, double cz, float pt, CallbackInfoReturnable<Boolean> cir) {
        // Only Player entities are checked, and the match is by numeric entity id.
        if (entity instanceof Player && IxmeLixClient.WILD_SHAPED.contains(entity.getId()))
            cir.setReturnValue(false);
    }
}
