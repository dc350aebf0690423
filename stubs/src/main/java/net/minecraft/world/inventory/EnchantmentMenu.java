// Stand-in for the game's EnchantmentMenu (not available here): the enchanting table's menu with the
// level cost of its three options (0 = no option), which the host sets.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] costs = new int[3];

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
