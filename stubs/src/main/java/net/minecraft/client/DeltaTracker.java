// Stand-in for the game's DeltaTracker (not available here): how far the frame is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** A tracker that is always at the start of a tick. */
    DeltaTracker ZERO = runsNormally -> 0.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
