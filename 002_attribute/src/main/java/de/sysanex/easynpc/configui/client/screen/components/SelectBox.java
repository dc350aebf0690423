/*
 * A drop-down widget that holds a fixed list of options and the index of the selected one. A click
 * toggles expanded; while the list is open, isMouseOver also covers the option rows, so the screen
 * routes clicks on them to this widget. onClick turns the click's height into a row index, and it
 * calls onChange only when an option other than the current one is chosen. Losing focus closes the
 * list.
 */
package de.sysanex.easynpc.configui.client.screen.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A drop-down list: a click opens the options below the box, a click on an option selects it and
 * closes the list. Only a selection by the user calls onChange; selectByValue does not.
 */
public class SelectBox<E> extends AbstractWidget {

  /**
   * Light text drawn on the black background.
   */
  private static final int TEXT_COLOR = 0xFFE0E0E0;
  private static final int BACKGROUND_COLOR = 0xFF000000;
  private static final int BORDER_COLOR = 0xFFA0A0A0;

  /**
   * Must not be empty: the constructor reads its first entry.
   */
  private final List<SelectOption<E>> options;
  private final Consumer<E> onChange;
  /**
   * Starts at 0, which matches the label the constructor shows.
   */
  private int selectedIndex;
  private boolean expanded;

  public SelectBox(
      int x, int y, int width, int height, List<SelectOption<E>> options, Consumer<E> onChange) {
    // An empty options list makes get(0) throw here.
    super(x, y, width, height, Component.literal(options.get(0).label()));
    this.options = options;
    this.onChange = onChange;
  }

  /** An unknown value leaves the selection unchanged. */
  public void selectByValue(E value) {
    // Options are compared with equals, and the first match wins.
    for (int index = 0; index < this.options.size(); index++) {
      if (this.options.get(index).value().equals(value)) {
        select(index);
        return;
      }
    }
  }

  public E getSelectedValue() {
    return this.options.get(this.selectedIndex).value();
  }

  private void select(int index) {
    this.selectedIndex = index;
    setMessage(Component.literal(this.options.get(index).label()));
  }

  /** While open, the list below the box counts as part of the widget. */
  @Override
  public boolean isMouseOver(double mouseX, double mouseY) {
    // With 3 options of height 20, the list adds 60 pixels, so the active area is 80 pixels tall.
    int listHeight = this.expanded ? this.options.size() * this.height : 0;
    return isActive()
        && mouseX >= getX()
        && mouseX < getX() + this.width
        && mouseY >= getY()
        && mouseY < getY() + this.height + listHeight;
  }

  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    // The header row gives -1. For example, with height 20, a click 25 pixels below the top gives
    // 25 / 20 = 1, so row 0, the first option.
    int row = (int) ((event.y() - getY()) / this.height) - 1;
    // A click on the header, or on the option already selected, only toggles the list and never
    // calls onChange.
    if (this.expanded && row >= 0 && row < this.options.size() && row != this.selectedIndex) {
      select(row);
      this.onChange.accept(getSelectedValue());
    }
    // Every click toggles: a closed box opens, and an open box closes, whether an option was
    // picked or not.
    this.expanded = !this.expanded;
  }

  @Override
  public void setFocused(boolean focused) {
    // Without this, the list would stay open and drawn after focus moves to another widget.
    super.setFocused(focused);
    if (!focused) {
      this.expanded = false;
    }
  }

  @Override
  protected void extractWidgetRenderState(
      GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    // The arrow shows whether the list is open.
    drawRow(guiGraphics, getY(), getMessage().getString() + (this.expanded ? " ▲" : " ▼"));
    for (int index = 0; this.expanded && index < this.options.size(); index++) {
      // Option rows start one row below the header and each take the box's height.
      drawRow(guiGraphics, getY() + (index + 1) * this.height, this.options.get(index).label());
    }
  }

  private void drawRow(GuiGraphicsExtractor guiGraphics, int y, String label) {
    // The border colour fills the whole row, then the background is drawn inset by 1 pixel, which
    // leaves a 1-pixel border.
    guiGraphics.fill(getX(), y, getX() + this.width, y + this.height, BORDER_COLOR);
    guiGraphics.fill(
        getX() + 1, y + 1, getX() + this.width - 1, y + this.height - 1, BACKGROUND_COLOR);
    // The 8-pixel-high text is centred in the row: with a height of 20, it starts 6 pixels down.
    guiGraphics.text(
        Minecraft.getInstance().font,
        label,
        getX() + 4,
        y + (this.height - 8) / 2,
        TEXT_COLOR,
        false);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    defaultButtonNarrationText(narrationElementOutput);
  }
}
