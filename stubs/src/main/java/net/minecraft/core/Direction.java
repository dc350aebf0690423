// Stand-in for the game's Direction (the game isn't available here): the block face the code names
// (up) and the three axes.
package net.minecraft.core;

public enum Direction {
    UP;

    public enum Axis {
        X,
        Y,
        Z;
    }
}
