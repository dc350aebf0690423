package de.sysanex.easynpc.configui.client.screen.configuration.attribute;

import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.configui.menu.configuration.ConfigurationMenu;

import java.util.UUID;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Base of the attribute configuration screens: the NPC being edited, the server's screen data, and
 * the top of the first widget row.
 */
public abstract class AttributeConfigurationScreen<T extends ConfigurationMenu>
    extends AbstractContainerScreen<T> {

  private static final int WINDOW_WIDTH = 275;
  private static final int WINDOW_HEIGHT = 220;

  protected int buttonTopPos;

  protected AttributeConfigurationScreen(T menu, Inventory inventory, Component title) {
    super(menu, inventory, title);
    this.imageWidth = WINDOW_WIDTH;
    this.imageHeight = WINDOW_HEIGHT;
  }

  @Override
  public void init() {
    super.init();
    this.buttonTopPos = this.topPos;
  }

  protected AdditionalScreenData getAdditionalScreenData() {
    return this.menu.getAdditionalScreenData();
  }

  protected UUID getEasyNPCUUID() {
    return this.menu.getEasyNPCUUID();
  }
}
