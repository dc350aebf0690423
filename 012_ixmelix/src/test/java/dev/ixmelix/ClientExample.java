package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import dev.ixmelix.client.IxmeLixClient;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Marker;

/** A short session of the mod's client on the stand-in host: the character screen, the HUD, gate naming and inventory tabs. */
public final class ClientExample {
    private ClientExample() {
    }

    public static void main(String[] args) throws Exception {
        // The config dir lies under target/ (the pom sets stubs.gameDir); each run starts from the default HUD settings.
        Path config = FabricLoader.getInstance().getConfigDir().resolve("dungeons_and_crafting.json");
        Files.deleteIfExists(config);
        Minecraft mc = net.minecraft.client.main.Main.start("Alex", 320, 240);
        MinecraftServer server = mc.getSingleplayerServer();
        ServerPlayer alex = server.getPlayerList().getPlayerByName("Alex");
        mc.runTick(); // the first sheet arrives and opens the creation screen by itself; close it and use the key
        mc.gui.setScreen(null);
        key(mc, "key.dungeons_and_crafting.sheet");
        show("Sheet key opens " + mc.gui.screen().getClass().getSimpleName(), mc);

        click(mc, "Roll the Dice");
        show("After Roll the Dice (the server's three sets)", mc);
        click(mc, "Choose");
        clickText(mc, "STR"); // swap the values under STR and CHA
        clickText(mc, "CHA");
        click(mc, "Next: Class");
        click(mc, "Fighter");
        click(mc, "Next: Race");
        click(mc, "Dwarf");
        click(mc, "Height"); // the slider, three quarters along
        click(mc, "Next: Background");
        click(mc, "Tavern Brawler");
        click(mc, "Begin Adventure");
        show("Sheet page from the server after Begin Adventure", mc);
        int[] sheet = IxmeLixClient.sheet;
        System.out.println("  (from the same sheet: " + Race.NAME[sheet[112]] + ", " + Race.feet(sheet[113]) + ", " + Background.NAME[sheet[126]] + ")");

        click(mc, "HUD Settings"); // the sheet's tab
        click(mc, "Show:");
        System.out.println("HUD mode button: " + label(mc, "Show:") + ", server dnd.hudmode " + score(alex, "dnd.hudmode"));
        click(mc, "Show:");
        System.out.println("HUD mode button: " + label(mc, "Show:") + ", server dnd.hudmode " + score(alex, "dnd.hudmode"));
        click(mc, "Done");
        mc.gui.setScreen(null);
        for (int i = 0; i < 5; i++) mc.runTick(); // the server's HUD payload
        show("Status HUD", mc);

        key(mc, "key.dungeons_and_crafting.hud_settings");
        System.out.println("HUD settings key opens " + mc.gui.screen().getClass().getSimpleName());
        click(mc, "Layout: One line");
        click(mc, "Done");
        System.out.println(config.getFileName() + " after Layout and Done:\n" + Files.readString(config));

        openGateMenu(server, alex);
        System.out.println("\nGate menu payload opens " + mc.gui.screen().getClass().getSimpleName());
        for (char c : "Cellar".toCharArray()) mc.gui.screen().charTyped(new CharacterEvent(c, 0));
        show("Gate naming screen after typing Cellar", mc);
        click(mc, "Save");
        var sent = mc.getConnection().getSentPayloads();
        System.out.println("Name payload sent to the server: " + sent.get(sent.size() - 1));
        System.out.println("Server's answer: " + alex.chatMessages.get(alex.chatMessages.size() - 1).getString());

        Inventory.open(mc);
        System.out.println("\nInventory screen, tabs the mod added:");
        for (AbstractWidget w : Screens.getWidgets(mc.gui.screen()))
            System.out.println("  " + w.getClass().getSimpleName() + " \"" + w.getMessage().getString() + "\" at " + w.getX() + "," + w.getY());
        click(mc, "Character Sheet");
        System.out.println("The Character Sheet tab opens " + mc.gui.screen().getClass().getSimpleName());
    }

    /** A gate the player cast, as the data pack marks one, and its menu request (dnd.gname), which Gates serves on the next tick. */
    static void openGateMenu(MinecraftServer server, ServerPlayer player) {
        Marker gate = EntityTypes.MARKER.create(server.overworld(), EntitySpawnReason.COMMAND);
        gate.setPos(0, 0, 5);
        gate.addTag("dnd.gate");
        server.overworld().addFreshEntity(gate);
        server.getScoreboard().getOrCreatePlayerScore(gate, server.getScoreboard().getObjective("dnd.link")).set(8);
        server.getScoreboard().getOrCreatePlayerScore(gate, server.getScoreboard().getObjective("dnd.owner")).set(4);
        setScore(player, "dnd.pid", 4);
        server.getCommandStorage().set(Identifier.parse("dnd:gnames"),
                TagParser.parseCompoundFully("{L:[{name:\"Home\",link:3},{name:\"Tower\",link:5}]}"));
        setScore(player, "dnd.gname", 8);
        Minecraft.getInstance().runTick();
    }

    /** As the game does on the inventory key; in its own class, so InventoryScreen loads after the host applied the accessor mixins. */
    static final class Inventory {
        static void open(Minecraft mc) {
            mc.gui.setScreen(new InventoryScreen(mc.player));
        }
    }

    /** Presses and releases the mod's key mapping of that name around one tick. */
    static void key(Minecraft mc, String name) {
        for (KeyMapping k : mc.options.keyMappings)
            if (k.getName().equals(name)) k.press();
        mc.runTick();
        for (KeyMapping k : mc.options.keyMappings) k.release();
    }

    static AbstractWidget widget(Minecraft mc, String label) {
        for (var c : mc.gui.screen().children())
            if (c instanceof AbstractWidget w && w.getMessage().getString().startsWith(label)) return w;
        throw new IllegalStateException("No widget \"" + label + "\" on " + mc.gui.screen());
    }

    static String label(Minecraft mc, String start) {
        return widget(mc, start).getMessage().getString();
    }

    /** Clicks the first widget whose label starts so (three quarters across it), then ticks. */
    static void click(Minecraft mc, String label) {
        AbstractWidget w = widget(mc, label);
        clickAt(mc, w.getX() + w.getWidth() * 3 / 4, w.getY() + w.getHeight() / 2);
    }

    /** Clicks the ability slot under the drawn label. */
    static void clickText(Minecraft mc, String text) {
        for (var t : mc.gameRenderer.extractGui(0, 0, DeltaTracker.ZERO).texts())
            if (t.text().equals(text)) clickAt(mc, t.x() + mc.font.width(text) / 2, t.y() + 15);
    }

    static void clickAt(Minecraft mc, double x, double y) {
        MouseButtonEvent e = new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0));
        Screen screen = mc.gui.screen();
        screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        mc.runTick();
    }

    /** Prints the open screen's recorded text (without a screen: the frame's, i.e. the HUD's), a line per row, left to right. */
    static void show(String title, Minecraft mc) {
        Screen screen = mc.gui.screen();
        GuiGraphicsExtractor g = screen == null ? mc.gameRenderer.extractGui(0, 0, DeltaTracker.ZERO)
                : new GuiGraphicsExtractor(screen.width, screen.height);
        if (screen != null) screen.extractRenderState(g, 0, 0, 0);
        Map<Integer, Map<Integer, String>> rows = new TreeMap<>();
        for (var t : g.texts()) rows.computeIfAbsent(t.y(), y -> new TreeMap<>()).merge(t.x(), t.text(), String::concat);
        System.out.println("\n" + title + ":");
        rows.values().forEach(row -> System.out.println("  " + String.join("   ", row.values())));
    }
}
