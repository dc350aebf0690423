// Stand-in for the game's Position (the game isn't available here): a point with double coordinates.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
