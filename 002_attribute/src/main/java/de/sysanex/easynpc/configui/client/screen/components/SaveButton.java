package de.sysanex.easynpc.configui.client.screen.components;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A small square button that saves what was typed beside it. */
public class SaveButton extends Button {

  private static final int SIZE = 20;

  public SaveButton(int x, int y, OnPress onPress) {
    super(x, y, SIZE, SIZE, Component.literal("✔"), onPress);
  }
}
