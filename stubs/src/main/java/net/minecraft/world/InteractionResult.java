// Stand-in for the game's InteractionResult (not available here): the outcome of an interaction.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Simple("SUCCESS");
    InteractionResult PASS = new Simple("PASS");
    InteractionResult FAIL = new Simple("FAIL");

    record Simple(String name) implements InteractionResult {
    }
}
