/*
 * A square item button that flips a selected flag on each press and draws that state over its item
 * icon. A press flips the flag and then passes the button to the OnChange listener, which reads
 * the new state through selected(). setSelected changes the flag without calling the listener.
 * Rendering draws a double outline when the button is selected, a single outline when it is only
 * hovered or focused, and a dimming overlay otherwise.
 */
package de.sysanex.easynpc.configui.client.screen.components;

import de.sysanex.easynpc.client.screen.components.CustomButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public class ItemToggleButton extends CustomButton {

  public static final int SIZE = 20;
  private static final int SELECTED_BORDER_COLOR = 0xFF55FF55;
  private static final int HOVERED_BORDER_COLOR = 0xFFFFFFFF;
  private static final int UNSELECTED_OVERLAY_COLOR = 0x50000000;
  private static final float OVERLAY_DEPTH = 200F;

  private final ItemStack itemStack;
  private final Component narration;
  private final OnChange onChange;
  private boolean selected;

  public ItemToggleButton(int x, int y, ItemStack itemStack, Component narration,
      boolean selected, OnChange onChange) {
    // The press handler is empty because onPress is overridden and does not call it.
    super(x, y, SIZE, SIZE, Component.empty(), button -> {
    });
    this.itemStack = itemStack;
    this.narration = narration;
    this.selected = selected;
    this.onChange = onChange;
  }

  @Override
  protected MutableComponent createNarrationMessage() {
    return wrapDefaultNarrationMessage(this.narration);
  }

  @Override
  public void onPress() {
    // The flag flips before the listener runs, so the listener sees the state after the press.
    this.selected = !this.selected;
    if (this.onChange != null) {
      this.onChange.onChange(this);
    }
  }

  public boolean selected() {
    return this.selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public void renderButton(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    super.renderButton(graphics, mouseX, mouseY, partialTicks);
    // An offset of 2 on each side centres the 16-pixel item icon in the 20-pixel button, since (20
    // - 16) / 2 = 2.
    graphics.renderItem(this.itemStack, getX() + 2, getY() + 2);

    if (this.selected) {
      graphics.renderOutline(getX(), getY(), this.width, this.height, SELECTED_BORDER_COLOR);
      // On a selected button, hovering changes only the inner outline to the hover color, so the
      // outer outline keeps showing the selection.
      graphics.renderOutline(getX() + 1, getY() + 1, this.width - 2, this.height - 2,
          isHoveredOrFocused() ? HOVERED_BORDER_COLOR : SELECTED_BORDER_COLOR);
    } else if (isHoveredOrFocused()) {
      graphics.renderOutline(getX(), getY(), this.width, this.height, HOVERED_BORDER_COLOR);
    } else {
      graphics.pose().pushPose();
      // Raises the overlay in depth so the fill is drawn over the item icon instead of behind it.
      graphics.pose().translate(0.0F, 0.0F, OVERLAY_DEPTH);
      graphics.fill(getX() + 1, getY() + 1, getX() + this.width - 1, getY() + this.height - 1,
          UNSELECTED_OVERLAY_COLOR);
      graphics.pose().popPose();
    }
  }

  public interface OnChange {
    void onChange(ItemToggleButton button);
  }
}
