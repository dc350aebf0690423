// Stand-in for the game's EnchantmentMenu (not available here): the enchanting table's menu with the
// level cost of its three options (0 = no option), which the host sets. Clicking option i needs i + 1
// experience levels and the option's cost, and pays i + 1 levels (no lapis or item is modelled).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] costs = new int[3];

    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length || costs[id] <= 0) return false;
        if ((player.experienceLevel < id + 1 || player.experienceLevel < costs[id]) && !player.hasInfiniteMaterials())
            return false;
        player.giveExperienceLevels(-(id + 1));
        return true;
    }

    /** No slots are modelled, so nothing is moved. */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        return ItemStack.EMPTY;
    }

    /** The stand-in's menu isn't tied to a block, so it is always in reach. */
    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
