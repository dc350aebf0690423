package dev.ixmelix;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.scores.ScoreHolder;

/** The stand-in host with this mod loaded: players join, send actions as their client would, and read back what the server sent them. */
final class TestServer {
    final MinecraftServer server = Main.start();

    ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.getPlayerList().placeNewPlayer(player);
        return player;
    }

    /** A joined player who rolled and finalized a 6 ft human of the class, taking set 0 in rolled order. */
    ServerPlayer character(String name, int cls) {
        ServerPlayer player = join(name);
        send(player, Net.ActionPayload.ROLL);
        send(player, Net.ActionPayload.FINALIZE, 0, 0, 1, 2, 3, 4, 5, cls, Race.HUMAN, 72);
        return player;
    }

    /** A spell focus as the data pack gives one: any item whose custom data carries dnd_book. */
    static ItemStack focus() {
        ItemStack book = new ItemStack(Items.BOOK);
        book.set(DataComponents.CUSTOM_DATA, CustomData.of(TagParser.parseCompoundFully("{dnd_book:1b,dnd_kind:\"arcane\"}")));
        return book;
    }

    <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(server.overworld(), EntitySpawnReason.COMMAND);
        entity.setPos(x, y, z);
        server.overworld().addFreshEntity(entity);
        return entity;
    }

    /** Sets any holder's score, as the data pack's commands do. */
    void set(ScoreHolder holder, String objective, int value) {
        server.getScoreboard().getOrCreatePlayerScore(holder, server.getScoreboard().getObjective(objective)).set(value);
    }

    static String overlay(ServerPlayer player) {
        return player.overlayMessages.isEmpty() ? "" : player.overlayMessages.get(player.overlayMessages.size() - 1).getString();
    }

    static String chat(ServerPlayer player) {
        return player.chatMessages.isEmpty() ? "" : player.chatMessages.get(player.chatMessages.size() - 1).getString();
    }

    /** A client's action payload; the mod handles it on the next tick. */
    void send(ServerPlayer player, int action, int... args) {
        send(player, new Net.ActionPayload(action, args));
    }

    void send(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.receive(player.connection, payload);
        tick(1);
    }

    int count(ServerPlayer player, Class<?> type) {
        return (int) player.connection.getSentPayloads().stream().filter(type::isInstance).count();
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
