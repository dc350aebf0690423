// Stand-in for the game's Minecraft (not available here): the one client. It holds the window size, the
// font, the options with the key mappings, the HUD and its current screen (gui), the renderer, and,
// once connected, the local player, the client level, the connection to the server and the client's
// game mode.
//
// The host's part: `new Minecraft(width, height)` creates the client and makes it the one that
// getInstance() returns (null before any is created); create it before running client entrypoints.
// connect(level, player, connection) joins a world (ClientPlayConnectionEvents.JOIN fires), disconnect()
// leaves it (DISCONNECT fires). tick() runs one client tick (the level's entities tick, then
// ClientTickEvents.END_CLIENT_TICK). getWindow().setGuiScaledSize(w, h) resizes the window.
// gameRenderer.extractGui(...) extracts one frame.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class Minecraft {
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private ClientPacketListener connection;
    public MinecraftServer singleplayerServer;

    /** Creates the client with a window of that gui-scaled size; it becomes Minecraft.getInstance(). */
    public Minecraft(int guiScaledWidth, int guiScaledHeight) {
        this.window = new Window(guiScaledWidth, guiScaledHeight);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        instance = this;
    }

    /** The client, or null when the host has created none. */
    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The connection to the server, or null while not connected. */
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Whether the entity is drawn with an outline: here, while it glows (the Glowing effect). */
    public boolean shouldEntityAppearGlowing(Entity entity) {
        return entity instanceof LivingEntity living && living.hasEffect(MobEffects.GLOWING);
    }

    /** Host: joins a world. The player is added to the level, then ClientPlayConnectionEvents.JOIN fires. */
    public void connect(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        if (this.connection != null) disconnect();
        this.level = level;
        this.player = player;
        this.connection = connection;
        this.gameMode = new MultiPlayerGameMode(this, connection);
        player.setLevel(level);
        if (level.getEntity(player.getId()) == null) level.addFreshEntity(player);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection::send, this);
    }

    /** Host: leaves the world. DISCONNECT fires, then the screen closes and player, level and connection are dropped. */
    public void disconnect() {
        ClientPacketListener old = this.connection;
        if (old == null) return;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        gui.setScreen(null);
        this.connection = null;
        this.player = null;
        this.level = null;
    }

    /** The integrated server this client plays on, or null. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Host: one game tick: the integrated server's, then the client's. */
    public void runTick() {
        if (singleplayerServer != null) singleplayerServer.tickServer();
        tick();
    }

    /** Host: one client tick: the level's entities tick, then END_CLIENT_TICK fires. */
    public void tick() {
        if (level != null) level.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
