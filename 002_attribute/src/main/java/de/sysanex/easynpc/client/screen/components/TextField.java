package de.sysanex.easynpc.client.screen.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** A text input that starts with a value and takes at most maxLength characters. */
public class TextField extends EditBox {

  public TextField(Font font, int x, int y, int width, int height, String value, int maxLength) {
    super(font, x, y, width, height, Component.empty());
    setMaxLength(maxLength);
    setValue(value);
  }
}
