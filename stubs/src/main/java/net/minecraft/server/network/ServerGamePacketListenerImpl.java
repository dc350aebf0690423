// Stand-in for the game's ServerGamePacketListenerImpl (not available here): a connected player's
// connection; it keeps the payloads sent to the player so they can be read back.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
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

    /** Records a payload that reached the player (ServerPlayNetworking.send passes the decoded copy) and hands it to the client, if one is linked. */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        if (client != null) client.accept(payload);
    }

    /** Tells the player's client to open a menu screen. */
    public void send(ClientboundOpenScreenPacket packet) {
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
