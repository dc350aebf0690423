/*
 * Runs one client and its integrated server in this JVM and drives the client as a user would. Key
 * mappings are pressed around a tick, widgets are clicked by label through ClientExample's
 * helpers, and text is read back from an extracted GUI frame. Every test shares the static client
 * and Alex. The Order(1) test runs before the unannotated ones and creates the dwarf fighter that
 * the HUD, sheet and Stonecunning tests rely on. Assertions cross both sides: server scores and
 * chat after client clicks, the saved HUD file, recorded outgoing payloads, and client state after
 * server sends.
 */
package dev.ixmelix;

import static dev.ixmelix.ClientExample.click;
import static dev.ixmelix.ClientExample.key;
import static dev.ixmelix.IxmeLix.score;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import com.terraformersmc.modmenu.api.ModMenuApi;
import dev.ixmelix.client.CharacterScreen;
import dev.ixmelix.client.Darkvision;
import dev.ixmelix.client.HudConfig;
import dev.ixmelix.client.HudEditScreen;
import dev.ixmelix.client.IxmeLixClient;
import dev.ixmelix.client.RaceClient;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The mod's client jobs on one client (its entrypoint runs once per JVM), whose player is created by the first test. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest {
    /**
     * Static fields start the client once for the class, because its entrypoint can run only once
     * per JVM.
     */
    static final Minecraft mc = start();
    static final ServerPlayer alex = mc.getSingleplayerServer().getPlayerList().getPlayerByName("Alex");

    static Minecraft start() {
        FabricLoader.getInstance().getConfigDir().resolve("dungeons_and_crafting.json").toFile().delete(); // default HUD settings
        return net.minecraft.client.main.Main.start("Alex", 320, 240);
    }

    @BeforeEach
    void noScreen() {
        // Ticks once, then closes whatever screen is open, so each test begins from the bare HUD.
        mc.runTick();
        mc.gui.setScreen(null);
    }

    static List<String> frame() {
        return mc.gameRenderer.extractGui(0, 0, DeltaTracker.ZERO).texts().stream().map(t -> t.text()).toList();
    }

    @Test
    @Order(1)
    void creationClicksReachTheServerAndTheReturnedSheetShows() {
        key(mc, "key.dungeons_and_crafting.sheet");
        Screen creation = mc.gui.screen();
        // Escape in survival keeps the creation screen open. Only after switching to creative does
        // Escape close it.
        creation.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
        assertSame(creation, mc.gui.screen(), "creation can't be left in survival");
        alex.setGameMode(GameType.CREATIVE);
        creation.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
        assertNull(mc.gui.screen(), "but can in creative");
        alex.setGameMode(GameType.SURVIVAL);
        key(mc, "key.dungeons_and_crafting.sheet");
        click(mc, "Roll the Dice");
        click(mc, "Choose");
        // Copies the six values of set 0 from sheet offset 16 before the swap. After swapping, STR
        // holds set[5] and CHA holds set[0], which the next assertion checks along with class 2
        // for the Fighter.
        int[] set = Arrays.copyOfRange(IxmeLixClient.sheet, 16, 22);
        ClientExample.clickText(mc, "STR");
        ClientExample.clickText(mc, "CHA");
        for (String button : List.of("Next: Class", "Fighter", "Next: Race", "Dwarf", "Next: Background", "Tavern Brawler"))
            click(mc, button);
        click(mc, "Begin Adventure");
        assertEquals(List.of(2, Race.DWARF, set[5], set[0], Background.BRAWLER), List.of(score(alex, "dnd.class"),
                score(alex, "dnd.race"), score(alex, "dnd.str"), score(alex, "dnd.cha"), IxmeLixClient.sheet[126]));
        assertTrue(frame().stream().anyMatch(t -> t.endsWith(" Dwarf Fighter")), frame()::toString);
    }

    @Test
    void hudModeButtonSwitchesTheStatusHudBetweenActionBarAndAlwaysOn() {
        // Each pass clicks Show: once and checks both sides. The server's dnd.hudmode must equal
        // the pass's mode, and only mode 1 puts a line starting "⚔ Lv " into a frame with no
        // screen.
        for (int mode : new int[] {0, 1}) {
            key(mc, "key.dungeons_and_crafting.sheet");
            click(mc, "HUD Settings");
            click(mc, "Show:");
            click(mc, "Done");
            mc.gui.setScreen(null);
            assertEquals(mode, score(alex, "dnd.hudmode"));
            assertEquals(mode == 1, frame().stream().anyMatch(t -> t.startsWith("\u2694 Lv ")), frame()::toString);
        }
    }

    @Test
    void hudSettingsKeyOpensTheSettingsWhoseChangesAreSavedAndLoaded() throws Exception {
        key(mc, "key.dungeons_and_crafting.hud_settings");
        // One click on Layout: flips the layout, so the saved file must hold the opposite of the
        // current value.
        boolean stacked = !HudConfig.stacked;
        click(mc, "Layout:");
        click(mc, "Done");
        assertNull(mc.gui.screen());
        String json = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("dungeons_and_crafting.json"));
        assertTrue(json.contains("\"stacked\": " + stacked), json);
        // Flipping the field back and then loading shows that load reads the saved file rather
        // than keeping the in-memory value.
        HudConfig.stacked = !stacked;
        HudConfig.load();
        assertEquals(stacked, HudConfig.stacked);
    }

    @Test
    void gateMenuOpensTheNamingScreenWhoseSaveSendsTheTypedName() {
        // Builds a gate owned by Alex's dnd.pid and requests its menu; the server's answer opens
        // the naming screen this test types into.
        ClientExample.openGateMenu(mc.getSingleplayerServer(), alex);
        for (char c : "Cellar".toCharArray()) mc.gui.screen().charTyped(new CharacterEvent(c, 0));
        click(mc, "Save");
        assertNull(mc.gui.screen());
        assertTrue(alex.chatMessages.get(alex.chatMessages.size() - 1).getString().startsWith("\u229a Gate named Cellar."));
    }

    @Test
    void inventoryScreenGetsTheTabsAndTheSheetTabOpensTheSheet() {
        mc.gui.setScreen(new InventoryScreen(mc.player));
        assertEquals(List.of("Inventory 72,9", "Character Sheet 101,9"), Screens.getWidgets(mc.gui.screen()).stream()
                .map(w -> w.getMessage().getString() + " " + w.getX() + "," + w.getY()).toList());
        click(mc, "Character Sheet");
        assertInstanceOf(CharacterScreen.class, mc.gui.screen());
    }

    @Test
    void modMenuFactoryGivesTheHudSettingsOverTheirParent() {
        Screen parent = new CharacterScreen();
        // The first modmenu entrypoint's factory must open the HUD settings over the given parent,
        // so that Done returns to it.
        mc.gui.setScreen(FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0)
                .getModConfigScreenFactory().create(parent));
        assertInstanceOf(HudEditScreen.class, mc.gui.screen());
        click(mc, "Done");
        assertSame(parent, mc.gui.screen());
    }

    @Test
    void spellKeysSendTheirActionsAndTheCastKeyCountsAsReleasedUnderAScreen() {
        // Counting the payloads already sent limits the comparison to this test's four actions.
        int before = mc.getConnection().getSentPayloads().size();
        key(mc, "key.dungeons_and_crafting.next_spell");
        key(mc, "key.dungeons_and_crafting.prev_spell");
        key(mc, "key.dungeons_and_crafting.cast_worn");
        mc.runTick();
        mc.gui.setScreen(new CharacterScreen());
        // Pressing the cast key while a screen is open is reported as released. That gives 19[0]
        // after the earlier 19[1], while the spell keys send 8 with +1 and -1.
        key(mc, "key.dungeons_and_crafting.cast_worn");
        assertEquals(List.of("8[1]", "8[-1]", "19[1]", "19[0]"), mc.getConnection().getSentPayloads().stream().skip(before)
                .map(p -> (Net.ActionPayload) p).map(p -> p.action() + Arrays.toString(p.args())).toList());
    }

    @Test
    void darkvisionSensesAndWildShapeClientCodeRunsOnTheTick() {
        // A nonzero form adds the entity id to WILD_SHAPED and form 0 removes it. Both are checked
        // right after the send.
        ServerPlayNetworking.send(alex, new Net.WildShapePayload(alex.getId(), 2));
        assertTrue(IxmeLixClient.WILD_SHAPED.contains(alex.getId()));
        ServerPlayNetworking.send(alex, new Net.WildShapePayload(alex.getId(), 0));
        assertFalse(IxmeLixClient.WILD_SHAPED.contains(alex.getId()));
        key(mc, "key.dungeons_and_crafting.racial"); // Stonecunning: a dwarf senses grounded creatures within 12 blocks
        mc.level.setDayTime(18000);
        for (int i = 0; i < 5; i++) mc.runTick();
        assertTrue(Darkvision.nightVision(0, 1) > 0, "a dwarf's darkvision comes up in the midnight dark");
        ServerLevel overworld = mc.getSingleplayerServer().overworld();
        // Stone lies under both spots, so only the distance differs: the zombie at 12 blocks is
        // sensed and at 13 it is not.
        overworld.setBlockAndUpdate(new BlockPos(0, -1, 12), Blocks.STONE.defaultBlockState());
        overworld.setBlockAndUpdate(new BlockPos(0, -1, 13), Blocks.STONE.defaultBlockState());
        Zombie zombie = EntityTypes.ZOMBIE.create(overworld, EntitySpawnReason.COMMAND);
        zombie.setPos(0, 0, 12);
        assertTrue(RaceClient.senses(zombie));
        zombie.setPos(0, 0, 13);
        assertFalse(RaceClient.senses(zombie));
    }
}
