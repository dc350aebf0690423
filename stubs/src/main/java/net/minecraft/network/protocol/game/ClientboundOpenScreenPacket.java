// Stand-in for the game's ClientboundOpenScreenPacket (not available here): the server tells the client
// to open a menu's screen; extended menus carry their encoded opening data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, byte[] data) {
}
