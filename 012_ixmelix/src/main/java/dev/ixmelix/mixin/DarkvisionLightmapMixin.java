/*
 * Rewrites the night-vision intensity that the lightmap extractor has just stored, so Darkvision
 * decides the final value from the vanilla intensity and the sun value.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.Darkvision;

import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The lightmap half of Darkvision: after the lightmap state is extracted, its night-vision
 * intensity is passed through {@link Darkvision#nightVision}.
 */
@Mixin(LightmapRenderStateExtractor.class)
public abstract class DarkvisionLightmapMixin {
    @Inject(method = "extract", at = @At("RETURN"), remap = false)
    private void dnd$darkvision(LightmapRenderState state, float sun, CallbackInfo ci) {
        // Runs at RETURN, so the vanilla intensity is already in the state and is overwritten in
        // place.
        state.nightVisionEffectIntensity = Darkvision.nightVision(state.nightVisionEffectIntensity, sun);
    }
}
