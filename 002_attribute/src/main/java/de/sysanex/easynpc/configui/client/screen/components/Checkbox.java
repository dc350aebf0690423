/*
 * A 150 by 16 pixel checkbox widget that draws a black box, adds a check mark while selected, and
 * puts its label to the right of the box. It keeps its own selected state, which starts at the
 * value passed in and only changes on a click.
 */
package de.sysanex.easynpc.configui.client.screen.components;

import de.sysanex.easynpc.network.components.TextComponent;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;

/** A box with a translated label; a click flips it, then onChange sees the new state. */
public class Checkbox extends AbstractWidget {

  /**
   * Also the widget's height, so only the row of the box and its label takes clicks.
   */
  private static final int BOX_SIZE = 16;
  /**
   * The clickable area is 150 pixels wide, so a click on the label also flips the box.
   */
  private static final int WIDTH = 150;
  private static final int TEXT_COLOR = 0xFF404040;

  /**
   * Receives the checkbox itself and can read the new state through selected().
   */
  private final Consumer<Checkbox> onChange;
  private boolean selected;

  public Checkbox(
      int x, int y, String translationKey, boolean selected, Consumer<Checkbox> onChange) {
    super(x, y, WIDTH, BOX_SIZE, TextComponent.getTranslatedConfigText(translationKey));
    this.selected = selected;
    this.onChange = onChange;
  }

  public boolean selected() {
    return this.selected;
  }

  /**
   * The state is flipped before onChange runs, so the callback sees the new value.
   */
  @Override
  public void onClick(MouseButtonEvent event, boolean doubleClick) {
    this.selected = !this.selected;
    this.onChange.accept(this);
  }

  @Override
  protected void extractWidgetRenderState(
      GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    // The box is a solid black square the size of the widget's height.
    guiGraphics.fill(getX(), getY(), getX() + BOX_SIZE, getY() + BOX_SIZE, 0xFF000000);
    if (this.selected) {
      guiGraphics.text(
          Minecraft.getInstance().font, "✔", getX() + 4, getY() + 4, 0xFFFFFFFF, false);
    }
    // The label starts 4 pixels to the right of the box.
    guiGraphics.text(
        Minecraft.getInstance().font,
        getMessage(),
        getX() + BOX_SIZE + 4,
        getY() + 4,
        TEXT_COLOR,
        false);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    // Narrated like a button, from the translated label.
    defaultButtonNarrationText(narrationElementOutput);
  }
}
