/*
 * Hooks the end of each GameRenderer update so Darkvision can add to the list of requested post
 * effects.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.Darkvision;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each renderer update, lets Darkvision add its post effect to the requested post effects.
 */
@Mixin(GameRenderer.class)
public abstract class DarkvisionMixin {
    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private void dnd$darkvision(DeltaTracker deltaTracker, CallbackInfo ci) {
        // The double cast through Object is needed because the compiler does not see this mixin
        // class as a GameRenderer.
        Darkvision.addPostEffect(((GameRenderer) (Object) this).getRequestedPostEffects());
    }
}
