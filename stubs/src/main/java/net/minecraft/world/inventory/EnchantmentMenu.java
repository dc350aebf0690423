// Stand-in for the game's EnchantmentMenu (not available here): the enchanting table's menu with the
// level cost of its three options (0 = no option), which the host sets.
package net.minecraft.world.inventory;

public class EnchantmentMenu extends AbstractContainerMenu {
    public final int[] costs = new int[3];
}
