// Stand-in for the game's EnchantmentScreen (not available here): the enchanting table's screen. Its
// background lists the level cost of each of the menu's three options (greyed when the player lacks the
// levels); hovering an option shows its cost, and the requirement when the player lacks it, as a tooltip.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.EnchantmentMenu;

public class EnchantmentScreen extends AbstractContainerScreen<EnchantmentMenu> {
    private static final int OPTION_X = 60;
    private static final int OPTION_Y = 14;
    private static final int OPTION_W = 108;
    private static final int OPTION_H = 19;

    public EnchantmentScreen(EnchantmentMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the level costs are drawn here; the game's screen also draws the option slots, the
        // enchantment clue text and the book.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        LocalPlayer player = minecraft.player;
        for (int i = 0; i < 3; i++) {
            int cost = menu.costs[i];
            if (cost <= 0) continue;
            boolean affordable = player != null && (player.experienceLevel >= cost || player.hasInfiniteMaterials());
            String label = Integer.toString(cost);
            int x = leftPos + OPTION_X + OPTION_W - 2 - font.width(label);
            graphics.text(font, label, x, topPos + OPTION_Y + i * OPTION_H + 9, affordable ? 0xFF80FF20 : 0xFF407F10, true);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        LocalPlayer player = minecraft.player;
        for (int i = 0; i < 3; i++) {
            int cost = menu.costs[i];
            int top = topPos + OPTION_Y + i * OPTION_H;
            if (cost <= 0 || mouseX < leftPos + OPTION_X || mouseX >= leftPos + OPTION_X + OPTION_W
                    || mouseY < top || mouseY >= top + OPTION_H) continue;
            boolean lacking = player == null || (player.experienceLevel < cost && !player.hasInfiniteMaterials());
            // The tooltip holds only level lines here; the game's also names the clued enchantment
            // and the lapis cost.
            List<Component> lines = new ArrayList<>();
            if (lacking) lines.add(Component.translatable("container.enchant.level.requirement", cost).withStyle(ChatFormatting.RED));
            lines.add((cost == 1 ? Component.translatable("container.enchant.level.one")
                    : Component.translatable("container.enchant.level.many", cost))
                    .withStyle(lacking ? ChatFormatting.RED : ChatFormatting.GRAY));
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }
}
