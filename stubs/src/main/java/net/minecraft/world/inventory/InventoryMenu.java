// Stand-in for the game's InventoryMenu (not available here): the menu of the player's own inventory
// screen.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
