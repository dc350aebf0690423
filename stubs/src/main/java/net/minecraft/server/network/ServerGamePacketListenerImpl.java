// Stand-in for the game's ServerGamePacketListenerImpl (not available here): a connected player's
// connection; it keeps the payloads sent to the player so they can be read back.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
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

    /** Records a payload that reached the player (ServerPlayNetworking.send passes the decoded copy). */
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
    }

    /** The payloads sent to the player so far, oldest first. */
    public List<CustomPacketPayload> getSentPayloads() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }
}
