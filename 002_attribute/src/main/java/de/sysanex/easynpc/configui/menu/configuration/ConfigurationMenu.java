package de.sysanex.easynpc.configui.menu.configuration;

import de.sysanex.easynpc.configui.data.screen.AdditionalScreenData;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** The menu behind an NPC configuration screen: which NPC it edits and the server's screen data. */
public class ConfigurationMenu extends AbstractContainerMenu {

  private final UUID easyNPCUUID;
  private final AdditionalScreenData additionalScreenData;

  public ConfigurationMenu(
      MenuType<?> menuType, int containerId, Inventory inventory, OpeningData openingData) {
    super(menuType, containerId);
    this.easyNPCUUID = openingData.easyNPCUUID();
    this.additionalScreenData = openingData.additionalScreenData();
  }

  public UUID getEasyNPCUUID() {
    return this.easyNPCUUID;
  }

  public AdditionalScreenData getAdditionalScreenData() {
    return this.additionalScreenData;
  }

  /** The menu has no slots, so no stack is ever moved. */
  @Override
  public ItemStack quickMoveStack(Player player, int slotIndex) {
    return ItemStack.EMPTY;
  }

  @Override
  public boolean stillValid(Player player) {
    return true;
  }

  /** What the server sends with the opening of the menu. */
  public record OpeningData(UUID easyNPCUUID, AdditionalScreenData additionalScreenData) {

    public static final StreamCodec<FriendlyByteBuf, OpeningData> STREAM_CODEC =
        StreamCodec.of(
            (buffer, data) -> {
              buffer.writeUUID(data.easyNPCUUID());
              AdditionalScreenData.STREAM_CODEC.encode(buffer, data.additionalScreenData());
            },
            buffer ->
                new OpeningData(
                    buffer.readUUID(), AdditionalScreenData.STREAM_CODEC.decode(buffer)));
  }
}
