// Stand-in for the game's client main (not available here), doing the host's part for a client that
// plays on its integrated server: it starts the server with every mod's main entrypoint and data
// (net.minecraft.server.Main.start), creates the client, loads the mods' en_us translations and calls
// every mod's client entrypoint (once per JVM), and connects one player, so that payloads flow both ways through their stream codecs: what
// the server sends the player reaches the client's receivers, what the client sends reaches the
// server's receivers. Minecraft.runTick then ticks the server and the client.
package net.minecraft.client.main;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Main {
    private static boolean clientModsInitialized;

    private Main() {
    }

    /** A client with a window of that gui-scaled size, connected as the named player to a new integrated server. */
    public static Minecraft start(String playerName, int width, int height) {
        MinecraftServer server = net.minecraft.server.Main.start();
        Minecraft minecraft = new Minecraft(width, height);
        initClientMods();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes()), playerName);
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(serverPlayer).linkClient(packet -> minecraft.getConnection().handle(packet));
        ClientLevel level = new ClientLevel(server.registryAccess());
        minecraft.connect(level, new LocalPlayer(minecraft, level, profile),
                new ClientPacketListener(minecraft, payload -> ServerPlayNetworking.receive(serverPlayer.connection, payload)));
        minecraft.singleplayerServer = server;
        return minecraft;
    }

    /** Loads every mod's en_us translations, then calls every mod's client entrypoint. */
    private static synchronized void initClientMods() {
        if (clientModsInitialized) return;
        clientModsInitialized = true;
        Map<String, String> language = new HashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            try (InputStream in = Main.class.getClassLoader().getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                        .entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        TranslatableContents.setLanguage(language);
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            mod.onInitializeClient();
    }
}
