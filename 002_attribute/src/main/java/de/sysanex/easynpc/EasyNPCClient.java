package de.sysanex.easynpc;

import de.sysanex.easynpc.configui.client.screen.configuration.attribute.ProjectileAttributeConfigurationScreen;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;

/**
 * The NPC mod's client start: the screen for its configuration menu, and the NPC's renderer, which
 * draws nothing, since the NPC's model is not part of this mod.
 */
public class EasyNPCClient implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    MenuScreens.register(
        EasyNPC.PROJECTILE_ATTRIBUTE_CONFIGURATION_MENU,
        ProjectileAttributeConfigurationScreen::new);
    EntityRenderers.register(EasyNPC.NPC_ENTITY_TYPE, NoopRenderer::new);
  }
}
