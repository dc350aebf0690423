// Stand-in for the game's Team (not available here).
package net.minecraft.world.scores;

public abstract class Team {
    public enum CollisionRule {
        ALWAYS,
        NEVER
    }
}
