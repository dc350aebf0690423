/*
 * Draws a translated config text at a position, in one fixed colour without a shadow.
 */
package de.sysanex.easynpc.client.screen.components;

import de.sysanex.easynpc.network.components.TextComponent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws the mod's translated texts. */
public final class Text {

  /**
   * The top byte is full alpha, so the text is drawn opaque.
   */
  private static final int CONFIG_TEXT_COLOR = 0xFF404040;

  /**
   * Only static use; never instantiated.
   */
  private Text() {}

  public static void drawConfigString(
      GuiGraphicsExtractor guiGraphics, Font font, String translationKey, int x, int y) {
    // The key gets the config prefix first; the final false turns off the drop shadow.
    guiGraphics.text(
        font,
        TextComponent.getTranslatedConfigText(translationKey),
        x,
        y,
        CONFIG_TEXT_COLOR,
        false);
  }
}
