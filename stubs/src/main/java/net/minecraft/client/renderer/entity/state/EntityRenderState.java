// Stand-in for the game's EntityRenderState (not available here): what a renderer takes from an entity
// to draw it; nothing is drawn here, so it holds nothing.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
