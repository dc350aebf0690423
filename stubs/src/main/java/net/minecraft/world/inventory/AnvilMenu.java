// Stand-in for the game's AnvilMenu (not available here): the anvil's item-combining menu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class AnvilMenu extends ItemCombinerMenu {
    public AnvilMenu(Player player) {
        super(player);
    }
}
