/*
 * Draws one selectable tab for the left edge of the inventory, with a frame, a bevelled face, an
 * item icon and an optional number badge. A selected tab is drawn 4 pixels taller and paints over
 * the panel edge below it, so it looks joined to the panel. Clicking runs the action only on an
 * unselected tab, and the owner builds a new set of tabs to change which one is selected. badge()
 * returns the tab so it can be chained after construction.
 */
package dev.ixmelix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * One tab button on the inventory's left edge: our icon in the classic sheet-tab frame —
 * the selected tab bleeds onto the panel so it reads as attached; others peek out, light
 * up when hovered, and may show a count badge at the icon's bottom-right corner.
 */
public class SheetTab extends AbstractWidget {
    public static final int W = 28;
    public static final int H = 30;

    private final ItemStack icon;
    private final boolean selected;
    private final Runnable action;
    /**
     * Zero or negative hides the badge.
     */
    private int badge = 0;

    public SheetTab(int x, int y, Component name, ItemStack icon, boolean selected, Runnable action) {
        super(x, y, W, H, name);
        this.icon = icon;
        this.selected = selected;
        this.action = action;
        setTooltip(Tooltip.create(name));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        // The selected face matches the panel fill that the bleed below reuses. Unselected tabs
        // are darker grey, with a blue-grey tint while hovered.
        int fill = this.selected ? 0xFFC6C6C6 : (isHovered() ? 0xFFA9A9B5 : 0xFF8B8B8B);
        int tabHeight = this.selected ? H : H - 4;
        // Unselected tabs start 4 pixels lower, so the selected tab stands taller than the rest.
        int top = this.selected ? y : y + 4;
        gui.fill(x, top, x + W, y + H, 0xFF000000); // frame
        gui.fill(x + 1, top + 1, x + W - 1, y + H, fill); // face
        gui.fill(x + 1, top + 1, x + W - 1, top + 2, 0xFFFFFFFF); // top highlight
        gui.fill(x + 1, top + 1, x + 2, y + H, 0xFFFFFFFF); // left highlight
        gui.fill(x + W - 2, top + 2, x + W - 1, y + H, 0xFF555555); // right shade
        if (this.selected) {
            // Bleed onto the panel's edge: hide the tab's bottom frame under the panel.
            gui.fill(x + 1, y + H - 1, x + W - 1, y + H + 2, 0xFFC6C6C6);
        }
        // The face height, less a 3-pixel bottom margin, used to centre the 16-pixel icon
        // vertically. A selected tab gets face 27 and icon y = y + 6; an unselected tab gets face
        // 23 and icon y = y + 8. The icon x is always x + 6.
        int face = y + H - 3 - top;
        int ix = x + (W - 16) / 2;
        int iy = top + (face - 16) / 2 + 1;
        gui.item(this.icon, ix, iy);
        if (this.badge > 0) {
            Font font = Minecraft.getInstance().font;
            String text = Integer.toString(this.badge);
            // Right-aligns the count one pixel past the icon's right edge and starts it 9 pixels
            // below the icon's top, with a shadow, like a stack count.
            gui.text(font, text, ix + 17 - font.width(text), iy + 9, 0xFFFFFFFF, true);
        }
    }

    public SheetTab badge(int count) {
        this.badge = count;
        return this;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        // Clicking the tab that is already selected does nothing.
        if (!this.selected) this.action.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
