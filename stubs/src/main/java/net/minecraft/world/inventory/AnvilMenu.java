// Stand-in for the game's AnvilMenu (not available here): the anvil's item-combining menu and the
// level cost of its result. The stand-in has no input slots, so createResult() finds no result.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class AnvilMenu extends ItemCombinerMenu {
    private int cost;

    public AnvilMenu(Player player) {
        super(player);
    }

    /** Computes the result of the inputs and its cost: with no inputs, no result and a cost of 0. */
    public void createResult() {
        cost = 0;
    }

    public int getCost() {
        return cost;
    }

    public void setMaximumCost(int value) {
        cost = value;
    }
}
