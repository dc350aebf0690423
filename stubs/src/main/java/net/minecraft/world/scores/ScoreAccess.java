// Stand-in for the game's ScoreAccess (not available here): read and write one holder's score.
package net.minecraft.world.scores;

public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int delta) {
        set(get() + delta);
        return get();
    }
}
