// Stand-in for the game's ReadOnlyScoreInfo (not available here).
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
