// Stand-in for the game's Enemy (not available here).
package net.minecraft.world.entity.monster;

public interface Enemy {
}
