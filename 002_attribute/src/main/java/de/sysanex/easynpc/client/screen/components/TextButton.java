/*
 * A Button whose height is fixed and whose label is looked up from a config translation key.
 */
package de.sysanex.easynpc.client.screen.components;

import de.sysanex.easynpc.network.components.TextComponent;

import net.minecraft.client.gui.components.Button;

/** A button labelled with a translated config text. */
public class TextButton extends Button {

  /**
   * Every text button is 16 pixels tall; only the width is chosen by the caller.
   */
  private static final int HEIGHT = 16;

  public TextButton(int x, int y, int width, String translationKey, OnPress onPress) {
    // The key is given the config prefix before translation.
    super(x, y, width, HEIGHT, TextComponent.getTranslatedConfigText(translationKey), onPress);
  }
}
