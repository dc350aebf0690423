// Stand-in for the game's LightmapRenderStateExtractor (not available here): fills a frame's lightmap
// state from the client; here the night-vision intensity is 1 while the player has Night Vision, else 0.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.world.effect.MobEffects;

public class LightmapRenderStateExtractor {
    private final Minecraft minecraft;

    public LightmapRenderStateExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extract(LightmapRenderState state, float partialTick) {
        state.nightVisionEffectIntensity = minecraft.player != null && minecraft.player.hasEffect(MobEffects.NIGHT_VISION) ? 1.0f : 0.0f;
    }
}
