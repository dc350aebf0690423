// Stand-in for the game's Vec2 (not available here): a pair of floats, used for rotations.
package net.minecraft.world.phys;

public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
