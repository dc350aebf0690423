// Stand-in for the game's InteractionHand (not available here).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
