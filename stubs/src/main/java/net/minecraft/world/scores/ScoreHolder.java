// Stand-in for the game's ScoreHolder (not available here): anything with scores, known by its
// scoreboard name.
package net.minecraft.world.scores;

public interface ScoreHolder {
    String getScoreboardName();

    /** A holder that is only a name, such as "#regen_sec". */
    static ScoreHolder forNameOnly(String name) {
        return () -> name;
    }
}
