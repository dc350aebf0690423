package de.sysanex.easynpc;

import de.sysanex.easynpc.configui.client.screen.configuration.attribute.ProjectileAttributeConfigurationScreen;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

/** The NPC mod's client start: the screen for its configuration menu. */
public class EasyNPCClient implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    MenuScreens.register(
        EasyNPC.PROJECTILE_ATTRIBUTE_CONFIGURATION_MENU,
        ProjectileAttributeConfigurationScreen::new);
  }
}
