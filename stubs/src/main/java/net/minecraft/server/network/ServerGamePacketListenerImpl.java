// Stand-in for the game's ServerGamePacketListenerImpl (not available here): a connected player's
// connection; it keeps the payloads sent to the player so they can be read back. A player's attack
// on an entity fires Fabric's AttackEntityCallback and a use on an entity UseEntityCallback, as
// Fabric API does; only on PASS does the player attack (a use on an entity does nothing more here).
// A dead player's respawn request makes its new player entity this connection's player.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;
    private final MinecraftServer server;
    private Consumer<Object> client;
    private final List<CustomPacketPayload> sent = Collections.synchronizedList(new ArrayList<>());

    /** Connects the player: player.connection becomes this listener. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public void handleInteract(ServerboundInteractPacket packet) {
        ServerLevel level = player.level();
        Entity target = packet.getTarget(level);
        if (target == null) return;
        packet.dispatch(new ServerboundInteractPacket.Handler() {
            @Override
            public void onInteraction(InteractionHand hand) {
                UseEntityCallback.EVENT.invoker().interact(player, level, hand, target, null);
            }

            @Override
            public void onAttack() {
                if (InteractionResult.PASS.equals(AttackEntityCallback.EVENT.invoker()
                        .interact(player, level, InteractionHand.MAIN_HAND, target, null))) player.attack(target);
            }
        });
    }

    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0)
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    /** Records a payload that reached the player (ServerPlayNetworking.send passes the decoded copy) and hands it to the client, if one is linked. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (client != null) client.accept(payload);
    }

    /** Tells the player's client to open a menu screen. */
    public void send(ClientboundOpenScreenPacket packet) {
        if (client != null) client.accept(packet);
    }

    /** Tells the player's client of a game event. */
    public void send(ClientboundGameEventPacket packet) {
        if (client != null) client.accept(packet);
    }

    /** Host: the client of this player (the integrated client), which gets every payload and packet sent from now on. */
    public void linkClient(Consumer<Object> client) {
        this.client = client;
    }

    /** The payloads sent to the player so far, oldest first. */
    public List<CustomPacketPayload> getSentPayloads() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
