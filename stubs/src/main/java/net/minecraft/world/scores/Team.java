// Stand-in for the game's Team (not available here).
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();

    public enum CollisionRule {
        ALWAYS,
        NEVER,
        PUSH_OTHER_TEAMS,
        PUSH_OWN_TEAM
    }
}
