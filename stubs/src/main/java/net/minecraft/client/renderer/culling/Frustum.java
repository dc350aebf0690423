// Stand-in for the game's Frustum (not available here): the camera's view volume. No culling is done
// here, so every box counts as in view.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
