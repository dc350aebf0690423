package dev.ixmelix;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The stand-in host with this mod loaded: players join, send actions as their client would, and read back what the server sent them. */
final class TestServer {
    final MinecraftServer server = Main.start();

    ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A client's action payload; the mod handles it on the next tick. */
    void send(ServerPlayer player, int action, int... args) {
        ServerPlayNetworking.receive(player.connection, new Net.ActionPayload(action, args));
        tick(1);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** The newest payload of the type that the player received, or null. */
    <T extends CustomPacketPayload> T last(ServerPlayer player, Class<T> type) {
        List<CustomPacketPayload> sent = player.connection.getSentPayloads();
        for (int i = sent.size() - 1; i >= 0; i--) if (type.isInstance(sent.get(i))) return type.cast(sent.get(i));
        return null;
    }

    int[] sheet(ServerPlayer player) {
        return last(player, Net.SheetPayload.class).values();
    }
}
