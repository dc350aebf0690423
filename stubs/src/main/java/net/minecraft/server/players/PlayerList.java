// Stand-in for the game's PlayerList (not available here): the players connected to the server;
// joining, leaving and respawning fire the Fabric events the game fires.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Connects the player: it enters the level, gets its connection, and JOIN fires. */
    public ServerGamePacketListenerImpl placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(server, player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, ServerPlayNetworking.getSender(player), server);
        return handler;
    }

    /** Disconnects the player: DISCONNECT fires, then it leaves the list and the level. */
    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        players.remove(player);
        player.discard();
    }

    /**
     * A new player entity for the same profile takes over the old one's connection, entity tags and
     * place in the list and the level; its health, effects and attribute modifiers start anew (scores
     * stay by name). AFTER_RESPAWN then fires, alive being keepAllPlayerData.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        ServerPlayer player = new ServerPlayer(server, old.level(), old.getGameProfile());
        player.connection = old.connection;
        old.entityTags().forEach(player::addTag);
        players.set(players.indexOf(old), player);
        old.remove(reason);
        player.level().addFreshEntity(player);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, keepAllPlayerData);
        return player;
    }
}
