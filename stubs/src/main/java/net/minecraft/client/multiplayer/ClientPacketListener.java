// Stand-in for the game's ClientPacketListener (not available here): the client's connection to a server.
// Payloads the client sends are recorded (readable back) and handed to the link to the server that the
// host gave, e.g. the integrated server's receive for this player; without a link they are only recorded.
// Payloads, menu openings and game events from the server reach the client through handle(packet).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final PacketSender toServer;
    private final List<CustomPacketPayload> sent = Collections.synchronizedList(new ArrayList<>());

    /** Host: a connection of this client; toServer carries serverbound payloads (may be null: record only). */
    public ClientPacketListener(Minecraft minecraft, PacketSender toServer) {
        this.minecraft = minecraft;
        this.toServer = toServer;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    /** Records the payload, then hands it to the server link. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (toServer != null) toServer.sendPacket(payload);
    }

    /** Host: a payload or packet from the server, handed to its receivers or its handler. */
    public void handle(Object packet) {
        if (packet instanceof CustomPacketPayload payload) ClientPlayNetworking.receive(this, payload);
        else if (packet instanceof ClientboundOpenScreenPacket open) handleOpenScreen(open);
        else if (packet instanceof ClientboundGameEventPacket event) handleGameEvent(event);
    }

    /** A change of game mode becomes the client's game mode. */
    public void handleGameEvent(ClientboundGameEventPacket packet) {
        if (packet.getEvent() == ClientboundGameEventPacket.CHANGE_GAME_MODE)
            minecraft.gameMode.setLocalMode(GameType.byId((int) packet.getParam()));
    }

    /** Makes the menu (an extended one from its decoded opening data) and opens its registered screen. */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = packet.type() instanceof ExtendedMenuType<?, ?> type
                ? create(type, packet, inventory) : packet.type().create(packet.containerId(), inventory);
        MenuScreens.open(menu, minecraft, packet.title());
    }

    @SuppressWarnings("unchecked")
    private <M extends AbstractContainerMenu, D> M create(ExtendedMenuType<M, D> type, ClientboundOpenScreenPacket packet,
            Inventory inventory) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(minecraft.level.registryAccess());
        buf.writeBytes(packet.data());
        return type.create(packet.containerId(), inventory, ((StreamCodec<RegistryFriendlyByteBuf, D>) type.getStreamCodec()).decode(buf));
    }

    /** The payloads this client sent so far, oldest first. */
    public List<CustomPacketPayload> getSentPayloads() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
