/*
 * Builds created characters with host.character and drives class abilities, subclass features and
 * late race and background choices through action payloads. It then checks scores, overlay text,
 * attributes and the sheet. Scores such as dnd.level are set directly to reach level-gated
 * features, and host.tick drives rests and timed states. The last test checks that flight from
 * three different sources is taken away when the player list removes the player.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.scores.ScoreHolder;
import org.junit.jupiter.api.Test;

/** Class abilities and rests; late race and background picks and the racial ability. */
class ClassTest {
    final TestServer host = new TestServer();

    @Test
    void rageSpendsAUseThatRestsGiveBack() {
        ServerPlayer p = host.character("Ba", 3);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        host.send(p, Net.ActionPayload.REQUEST_SHEET);
        assertEquals(1, host.sheet(p)[117]);
        assertEquals(1, host.sheet(p)[125], "raging");
        // Pressing again while raging ends the rage without spending a use. Start, stop, start,
        // stop uses up both uses at this level, so the fifth press finds none, matching the long
        // rest's refill to 2.
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        assertEquals("♨ You let the rage go.", TestServer.overlay(p));
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        assertEquals("✖ Rage is spent (recovers with rest)", TestServer.overlay(p));
        // Setting the #frest_sec holder of dnd.config to 1 lets a short rest complete within the
        // next 20 ticks.
        host.set(ScoreHolder.forNameOnly("#frest_sec"), "dnd.config", 1);
        host.tick(20);
        assertEquals(1, score(p, "dnd.cr1"), "a short rest gives one Rage back");
        assertEquals("⟳ Short rest: Rage recovered", TestServer.overlay(p));
        setScore(p, "dnd.lrest", 1);
        host.tick(1);
        assertEquals(2, score(p, "dnd.cr1"));
    }

    @Test
    void illagerOffspringChargesWhileSprintingFromLevel18() {
        ServerPlayer p = host.character("Il", 8);
        setScore(p, "dnd.level", 17);
        host.send(p, Net.ActionPayload.SUBCLASS, ClassData.subId(8, "illager_offspring"));
        p.setSprinting(true);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 3);
        assertEquals("Ravager's Charge unlocks at level 18.", TestServer.overlay(p));
        List<Zombie> foes = new ArrayList<>();
        // Twelve zombies sit along z from 1 to 5.4 in steps of 0.4; each must get an upward
        // velocity of exactly 0.48.
        for (int i = 0; i < 12; i++) foes.add(host.spawn(EntityTypes.ZOMBIE, 0, 0, 1 + i * 0.4));
        setScore(p, "dnd.level", 18);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 3);
        assertTrue(TestServer.overlay(p).startsWith("✷ Ravager's Charge: "), TestServer.overlay(p));
        for (Zombie foe : foes) assertEquals(0.48, foe.getDeltaMovement().y, 1e-9, "flung up, to either side");
    }

    @Test
    void aWildShapeFormPickedWhileShapedWaitsForTheNextShape() {
        ServerPlayer p = host.character("Dr", 12);
        setScore(p, "dnd.level", 2);
        host.tick(20);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        assertEquals(1, Druid.form(p), "a wolf");
        // Sneaking while pressing picks the next form instead of shaping. While already shaped,
        // the pick is kept for the next shape and the current wolf stays.
        p.setShiftKeyDown(true);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        assertEquals("❀ Wild Shape form: Fox (next time)", TestServer.overlay(p));
        assertEquals(1, Druid.form(p), "still a wolf");
        p.setShiftKeyDown(false);
        // The first plain press ends the wolf shape and the second takes the stored fox form.
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        assertEquals(2, Druid.form(p), "a fox");
    }

    @Test
    void raceIsPickedLateOnceAndItsAbilityIsSpent() {
        ServerPlayer old = host.character("Dw", 3);
        // Clearing dnd.race and reconnecting makes the join see a created character without a
        // race, which triggers the chat notice.
        setScore(old, "dnd.race", Race.NONE);
        host.server.getPlayerList().remove(old);
        ServerPlayer p = host.join("Dw");
        host.tick(1);
        assertTrue(TestServer.chat(p).startsWith("✦ Races have arrived"));
        host.send(p, Net.ActionPayload.RACIAL);
        assertEquals("Choose your race on the Character Sheet (K).", TestServer.overlay(p));
        // Height 61 is refused for a dwarf and 54 is accepted. The later elf pick changes nothing,
        // because a race can be picked only once.
        host.send(p, Net.ActionPayload.CHOOSE_RACE, Race.DWARF, 61);
        host.send(p, Net.ActionPayload.CHOOSE_RACE, Race.DWARF, 54);
        host.send(p, Net.ActionPayload.CHOOSE_RACE, Race.ELF, 66);
        int[] sheet = host.sheet(p);
        assertArrayEquals(new int[] {Race.DWARF, 54, 2, 2}, java.util.Arrays.copyOfRange(sheet, 112, 116));
        assertEquals(0.75, p.getAttributeValue(Attributes.SCALE));
        // The first RACIAL press spends a use (dnd.rcu 1). A second press while Stonecunning runs
        // only reports the time left and spends nothing.
        host.send(p, Net.ActionPayload.RACIAL);
        assertEquals(1, score(p, "dnd.rcu"));
        host.send(p, Net.ActionPayload.RACIAL);
        assertEquals("⛏ Stonecunning is active (10:00 left).", TestServer.overlay(p));
        assertEquals(1, score(p, "dnd.rcu"));
    }

    @Test
    void backgroundIsPickedLateOnceAndMagicInitiateTeachesItsList() {
        ServerPlayer p = host.character("Bg", 3);
        host.send(p, Net.ActionPayload.CHOOSE_BACKGROUND, Background.ENCHANTER);
        assertEquals(0, score(p, "dnd.bg"), "the Enchanter needs a spell list");
        host.send(p, Net.ActionPayload.CHOOSE_BACKGROUND, Background.encode(Background.ENCHANTER, 3));
        host.send(p, Net.ActionPayload.CHOOSE_BACKGROUND, Background.BRAWLER);
        int[] sheet = host.sheet(p);
        assertEquals(Background.encode(Background.ENCHANTER, 3), sheet[126]);
        // Bits 0, 1 and 8 give 1 + 2 + 256 = 259.
        assertEquals(1 | 1 << 1 | 1 << 8, sheet[58], "Ray of Frost, Magic Missile and Fire Bolt known");
        assertEquals(1 << 1, sheet[65] & sheet[66], "Magic Missile free");
    }

    @Test
    void anotherClassesKitLeavesATimedStateRunning() {
        ServerPlayer p = host.character("So", 8);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 1);
        host.tick(150);
        assertTrue(Classes.state(p, Sorcerer.INNATE), "Innate Sorcery outlasts the other kits' 100-tick strip");
        // The timer fell by 151 from 1200 over these ticks, so it ran past the 100-tick mark with
        // the state still on.
        assertEquals(1200 - 151, Classes.timer(p));
    }

    @Test
    void theSmithyApprenticesAnvilCostsOneLevelLess() {
        ServerPlayer p = host.character("Sm", 3);
        // The Smithy background lowers the cost by one but not below 1: 5 becomes 4, and 1 stays
        // 1.
        assertEquals(5, Backgrounds.anvilCost(p, 5));
        host.send(p, Net.ActionPayload.CHOOSE_BACKGROUND, Background.SMITHY);
        assertEquals(4, Backgrounds.anvilCost(p, 5));
        assertEquals(1, Backgrounds.anvilCost(p, 1), "never below 1");
    }

    @Test
    void flightFromStepsOfNightRageOfTheGodsAndFlyEndsBeforeALeavingPlayerIsSaved() {
        host.server.overworld().setDayTime(18000);
        ServerPlayer cleric = host.character("Tw", 6), zealot = host.character("Ze", 3), flier = host.character("Fl", 1);
        setScore(cleric, "dnd.level", 6);
        host.send(cleric, Net.ActionPayload.SUBCLASS, ClassData.subId(6, "twilight"));
        host.tick(20);
        cleric.setShiftKeyDown(true);
        host.send(cleric, Net.ActionPayload.CLASS_ABILITY, 3);
        assertEquals("☽ Steps of Night: you fly (1 minute)", TestServer.overlay(cleric));
        setScore(zealot, "dnd.level", 14);
        host.send(zealot, Net.ActionPayload.SUBCLASS, ClassData.subId(3, "zealot"));
        host.send(zealot, Net.ActionPayload.CLASS_ABILITY, 1);
        // The flier gets the tag, dnd.sigl 3, and the fly spell's index plus one in dnd.sig. The
        // next tick turns these into flight, as the loop asserts.
        flier.addTag("dnd.sig_t");
        setScore(flier, "dnd.sigl", 3);
        setScore(flier, "dnd.sig", SpellData.index("fly") + 1);
        host.tick(1);
        for (ServerPlayer p : List.of(cleric, zealot, flier)) {
            assertTrue(p.getAbilities().mayfly, p.getGameProfile().name() + " flies");
            // Removal must clear mayfly before the player is saved, so the same player object
            // shows no flight right after.
            host.server.getPlayerList().remove(p);
            assertFalse(p.getAbilities().mayfly, p.getGameProfile().name() + " is saved without flight");
        }
    }
}
