// Stand-in for the game's ItemCombinerMenu (not available here): a menu (anvil, smithing table)
// that combines items for a player.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final Player player;

    protected ItemCombinerMenu(Player player) {
        this.player = player;
    }
}
