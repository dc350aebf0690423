// Stand-in for the game's InventoryScreen (not available here): the player's own inventory screen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(Player player) {
        super(new InventoryMenu(), player.getInventory(), Component.translatable("container.inventory"));
    }

    /** The entity's model in a box, turned toward the mouse; models aren't drawn here, so nothing is recorded. */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1,
            int size, float yOffset, float mouseX, float mouseY, LivingEntity entity) {
    }
}
