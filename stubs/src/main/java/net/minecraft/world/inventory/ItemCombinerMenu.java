// Stand-in for the game's ItemCombinerMenu (not available here): a menu (anvil, smithing table)
// that combines items for a player.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final Player player;

    protected ItemCombinerMenu(Player player) {
        this.player = player;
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
