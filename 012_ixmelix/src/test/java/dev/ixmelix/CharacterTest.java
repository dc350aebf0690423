/*
 * Drives a test host through joins, reconnects, ticks and client action payloads, then reads back
 * scores, attributes, interaction results, chat, overlay text and the int array the server sends
 * as the sheet. Anything the server produces per tick, such as the first sheet or a HUD update, is
 * only there after host.tick. The two helpers call the player's game mode directly, as client
 * packets would, to see whether the creation lock refuses using and breaking blocks.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Join and disconnect, character creation and its lock, sheet and HUD sync. */
class CharacterTest {
    /**
     * JUnit makes a fresh instance for each test method, so every test gets its own host with no
     * players or scores left from another test.
     */
    final TestServer host = new TestServer();

    InteractionResult useBlock(ServerPlayer p) {
        return p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND, null);
    }

    /** Starts and stops breaking a stone block as the client does; true when it broke. */
    boolean breakStone(ServerPlayer p) {
        BlockPos pos = new BlockPos(0, 10, 0);
        host.server.overworld().setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
        // Feeds every value of the action enum, in declared order, to the break handler. The lock
        // test can then check that a refused start keeps the later stop from breaking the block.
        for (var action : ServerboundPlayerActionPacket.Action.values())
            p.gameMode.handleBlockBreakAction(pos, action, Direction.UP, 320, 0);
        return host.server.overworld().getBlockState(pos).isAir();
    }

    @Test
    void joinSendsCreationSheetAndDisconnectForgetsOpenGateMenu() {
        ServerPlayer p = host.join("Jo");
        host.tick(1);
        assertEquals(1, host.sheet(p)[56]);
        assertTrue(p.chatMessages.isEmpty(), "the stand-in data pack is loaded, so no warning");
        // Clearing this property before building a second host makes that host start without the
        // data pack. Setting it back at once leaves the field's host and later hosts unaffected.
        String dataPack = System.clearProperty("stubs.dataPack");
        TestServer modAlone = new TestServer();
        System.setProperty("stubs.dataPack", dataPack);
        ServerPlayer alone = modAlone.join("Mo");
        modAlone.tick(1);
        assertTrue(TestServer.chat(alone).startsWith("⚠ Dungeons & Crafting: this world doesn't have the"));
        // A dnd.gname score asks for a gate naming menu, which is served on the next tick. That
        // tick must run before the removal so the menu is open when the player leaves.
        setScore(p, "dnd.gname", 3);
        host.tick(1);
        host.server.getPlayerList().remove(p);
        ServerPlayer back = host.join("Jo");
        host.tick(1);
        // A reply to menu 3 after reconnecting finds no remembered menu, so no overlay message
        // follows.
        host.send(back, new Net.GateNamePayload(3, "Attic"));
        assertTrue(back.overlayMessages.isEmpty(), "the menu was forgotten on disconnect, so the reply is dropped");
    }

    @Test
    void creationLocksSurvivalPlayersUntilFinalized() {
        ServerPlayer p = host.join("Cy");
        host.tick(1);
        assertEquals(0, p.getAttributeValue(Attributes.MOVEMENT_SPEED));
        assertEquals(InteractionResult.FAIL, useBlock(p));
        assertFalse(breakStone(p), "a refused start leaves the stone to the stop");
        host.send(p, Net.ActionPayload.ROLL);
        int[] sets = host.sheet(p);
        host.send(p, Net.ActionPayload.FINALIZE, 1, 5, 4, 3, 2, 1, 0, 3, Race.HUMAN, 70, Background.BRAWLER);
        assertTrue(IxmeLix.isCreated(p));
        // Set 1 is chosen, so its six values start at 16 + 6 = 22. The first pick, 5, reads
        // sets[27] into dnd.str, and the sixth pick, 0, reads sets[22] into dnd.cha.
        assertEquals(sets[16 + 6 + 5], score(p, "dnd.str"));
        assertEquals(sets[16 + 6], score(p, "dnd.cha"));
        assertEquals(Background.BRAWLER, score(p, "dnd.bg"));
        assertTrue(p.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
        assertEquals(InteractionResult.PASS, useBlock(p));
        assertTrue(breakStone(p));

        ServerPlayer builder = host.join("Cyb");
        builder.setGameMode(GameType.CREATIVE);
        host.tick(1);
        assertEquals(InteractionResult.PASS, useBlock(builder));
        assertTrue(builder.getAttributeValue(Attributes.MOVEMENT_SPEED) > 0);
    }

    @Test
    void finalizeRefusesBadChoicesAndRerollsStopAtThree() {
        ServerPlayer p = host.join("Di");
        host.send(p, Net.ActionPayload.FINALIZE, 0, 0, 1, 2, 3, 4, 5, 3, Race.HUMAN, 70);
        assertFalse(IxmeLix.isCreated(p), "nothing rolled yet");
        host.send(p, Net.ActionPayload.ROLL);
        // Height 70 is refused for a dwarf. The next call repeats value index 0, so neither call
        // creates the character.
        host.send(p, Net.ActionPayload.FINALIZE, 0, 0, 1, 2, 3, 4, 5, 3, Race.DWARF, 70);
        host.send(p, Net.ActionPayload.FINALIZE, 0, 0, 0, 2, 3, 4, 5, 3, Race.HUMAN, 70);
        assertFalse(IxmeLix.isCreated(p), "a height out of range, then a value taken twice");
        // After three rerolls the sheet's entry 57 reads 0, and a fourth REROLL sends back an
        // identical sheet.
        for (int i = 0; i < 3; i++) host.send(p, Net.ActionPayload.REROLL);
        int[] last = host.sheet(p);
        assertEquals(0, last[57]);
        host.send(p, Net.ActionPayload.REROLL);
        assertArrayEquals(last, host.sheet(p));
    }

    @Test
    void sheetAndHudFollowTheScores() {
        ServerPlayer p = host.character("Hu", 3);
        // The count is taken after 8 ticks so the initial HUD sends are already in. Raising dnd.xp
        // must then add exactly one payload over the next 12 ticks.
        host.tick(8);
        int huds = host.count(p, Net.HudPayload.class);
        setScore(p, "dnd.xp", 120);
        host.tick(12);
        assertEquals(120, host.last(p, Net.HudPayload.class).values()[3]);
        assertEquals(huds + 1, host.count(p, Net.HudPayload.class), "an unchanged HUD is not sent again");
        host.send(p, Net.ActionPayload.REQUEST_SHEET);
        assertEquals(120, host.sheet(p)[9]);
        host.send(p, Net.ActionPayload.HUD_MODE, 1);
        assertEquals(1, score(p, "dnd.hudmode"));
        host.send(p, Net.ActionPayload.HUD_MODE, 7);
        assertEquals(0, score(p, "dnd.hudmode"));
    }

    @Test
    void attacksPassTheCreationLockOnlyForCreatedPlayersAndRunTheirPassives() {
        Zombie zombie = host.spawn(EntityTypes.ZOMBIE, 0, 0, 2);
        ServerPlayer locked = host.join("Lo");
        host.tick(20);
        locked.connection.handleInteract(ServerboundInteractPacket.createAttackPacket(zombie, false));
        assertEquals(zombie.getMaxHealth(), zombie.getHealth(), "an uncreated player's attack is refused");
        ServerPlayer fighter = host.character("Fi", 2);
        // Level 13 gives the fighter the Studied Attacks passive. The first swing is full and
        // shows no overlay, while the immediate second swing is weak and marks the target.
        setScore(fighter, "dnd.level", 13);
        host.tick(20);
        fighter.connection.handleInteract(ServerboundInteractPacket.createAttackPacket(zombie, false));
        assertTrue(zombie.getHealth() < zombie.getMaxHealth());
        assertEquals("", TestServer.overlay(fighter), "a full swing");
        fighter.connection.handleInteract(ServerboundInteractPacket.createAttackPacket(zombie, false));
        assertTrue(TestServer.overlay(fighter).startsWith("👁 Studied Attacks"), "a weak swing marks the target");
    }
}
