/*
 * The server-side provider that opens the projectile menu for one NPC. createMenu builds the
 * server's menu, and getScreenOpeningData supplies what is sent to the client. Both take their
 * OpeningData from the same helper, so the two sides start with the same UUID, the same projectile
 * record and the same explosion power cap, read from the entity at the moment of opening.
 */
package de.sysanex.easynpc.configui.menu.configuration;

import de.sysanex.easynpc.EasyNPC;
import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;
import de.sysanex.easynpc.entity.EasyNPCEntity;
import de.sysanex.easynpc.network.components.TextComponent;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** What the server opens an NPC's projectile settings menu with. */
public class ProjectileAttributeMenuProvider
    implements ExtendedMenuProvider<ConfigurationMenu.OpeningData> {

  /**
   * The NPC whose settings the opened menu shows and edits.
   */
  private final EasyNPCEntity easyNPCEntity;

  public ProjectileAttributeMenuProvider(EasyNPCEntity easyNPCEntity) {
    this.easyNPCEntity = easyNPCEntity;
  }

  @Override
  public Component getDisplayName() {
    // Looks up text.easy_npc.config.projectile_attributes.
    return TextComponent.getTranslatedConfigText("projectile_attributes");
  }

  @Override
  public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
    // The server's copy of the menu; it uses the same menu type as the client's factory in
    // EasyNPC.
    return new ConfigurationMenu(
        EasyNPC.PROJECTILE_ATTRIBUTE_CONFIGURATION_MENU,
        containerId,
        inventory,
        openingData());
  }

  @Override
  public ConfigurationMenu.OpeningData getScreenOpeningData(ServerPlayer player) {
    // Sent to the client and decoded there with OpeningData.STREAM_CODEC.
    return openingData();
  }

  private ConfigurationMenu.OpeningData openingData() {
    // Built fresh on each call, so it reflects the entity's current record rather than one taken
    // when the provider was made.
    return new ConfigurationMenu.OpeningData(
        this.easyNPCEntity.getUUID(),
        new AdditionalScreenData(
            this.easyNPCEntity.getProjectileData(), EasyNPC.PROJECTILE_MAXIMUM_EXPLOSION_POWER));
  }
}
