package de.sysanex.easynpc.configui.client.screen.configuration.attribute;

import com.mojang.blaze3d.platform.InputConstants;

import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.configui.menu.configuration.ConfigurationMenu;

import java.util.UUID;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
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

  /**
   * A focused text field keeps every key but Escape, as in the game's anvil screen, so a typed "e"
   * doesn't reach the container screen, which would close on the inventory key.
   */
  @Override
  public boolean keyPressed(KeyEvent keyEvent) {
    if (keyEvent.key() != InputConstants.KEY_ESCAPE
        && getFocused() instanceof EditBox editBox
        && (editBox.keyPressed(keyEvent) || editBox.canConsumeInput())) {
      return true;
    }
    return super.keyPressed(keyEvent);
  }

  protected AdditionalScreenData getAdditionalScreenData() {
    return this.menu.getAdditionalScreenData();
  }

  protected UUID getEasyNPCUUID() {
    return this.menu.getEasyNPCUUID();
  }
}
