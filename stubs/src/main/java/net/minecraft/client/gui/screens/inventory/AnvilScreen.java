// Stand-in for the game's AnvilScreen (not available here): the anvil's screen over its menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;

public class AnvilScreen extends AbstractContainerScreen<AnvilMenu> {
    public AnvilScreen(AnvilMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }
}
