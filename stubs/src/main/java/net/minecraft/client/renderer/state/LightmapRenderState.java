// Stand-in for the game's LightmapRenderState (not available here): the values the lightmap is built
// from for a frame; here only the night-vision intensity (0 to 1).
package net.minecraft.client.renderer.state;

public class LightmapRenderState {
    public float nightVisionEffectIntensity;
}
