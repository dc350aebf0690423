/*
 * Drives level-up choices through the action payloads a client would send, then checks the scores,
 * overlay messages and sheet values the mod answers with. Each test builds a character with
 * levelled, which fixes the level, sets every ability in Sheet.ABILITY_OBJ to 12 and grants one
 * Ability Score Improvement choice. Each send runs one server tick, so the assertion right after
 * it sees the handled result. A refusal is checked through the last overlay line, and sheet values
 * come from the newest sheet payload.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import org.junit.jupiter.api.Test;

/** Level-up choices: Ability Score Improvement, feat, fighting style, subclass and class option. */
class LevelUpTest {
    /**
     * JUnit makes a new test instance for each method, so every test runs on its own freshly
     * started server and players never carry over between tests.
     */
    final TestServer host = new TestServer();

    /**
     * Scores are set after the character is finalized and overwrite whatever the roll gave, so
     * every ability starts at 12 and one ASI choice waits.
     */
    ServerPlayer levelled(String name, int cls, int level) {
        ServerPlayer p = host.character(name, cls);
        setScore(p, "dnd.level", level);
        for (String a : Sheet.ABILITY_OBJ) setScore(p, a, 12);
        setScore(p, "dnd.asi", 1);
        return p;
    }

    @Test
    void abilityScoreImprovementRaisesUpToTwentyAndUsesAChoice() {
        ServerPlayer p = levelled("As", 2, 4);
        setScore(p, "dnd.str", 19);
        // The arguments are two ability indexes; asking for STR alone, with -1 as the second
        // index, is refused at 19.
        host.send(p, Net.ActionPayload.ASI, 0, -1);
        assertEquals("STR can't go above 20.", TestServer.overlay(p));
        // The pair (1,1) leaves DEX at 12. The 13 asserted below comes only from the following
        // (0,1), which adds one to STR (19 to 20) and one to DEX (12 to 13).
        host.send(p, Net.ActionPayload.ASI, 1, 1);
        host.send(p, Net.ActionPayload.ASI, 0, 1);
        assertEquals(20, score(p, "dnd.str"));
        assertEquals(13, score(p, "dnd.dex"));
        assertEquals(0, host.sheet(p)[62], "no choice left");
        // With the choice spent, a further request changes nothing, and CON stays at the 12 that
        // levelled set.
        host.send(p, Net.ActionPayload.ASI, 2, -1);
        assertEquals(12, score(p, "dnd.con"));
    }

    @Test
    void featChecksLevelPrerequisiteAndAbilityBeforeItIsTaken() {
        ServerPlayer p = levelled("Fe", 2, 3);
        // The checks come in a fixed order: level, then the ability prerequisite, then the ability
        // choice. Each send below clears one check and hits the next message.
        host.send(p, Net.ActionPayload.FEAT, FeatData.SENTINEL, 0, 0);
        assertEquals("Sentinel requires level 4.", TestServer.overlay(p));
        setScore(p, "dnd.level", 4);
        host.send(p, Net.ActionPayload.FEAT, FeatData.SENTINEL, 0, 0);
        assertEquals("Sentinel requires STR or DEX 13.", TestServer.overlay(p));
        setScore(p, "dnd.dex", 13);
        // An ability index of -1 passes the prerequisites but is refused until a real ability is
        // named.
        host.send(p, Net.ActionPayload.FEAT, FeatData.SENTINEL, -1, 0);
        assertEquals("Choose which ability Sentinel improves.", TestServer.overlay(p));
        // Index 0 raises STR from 12 to 13, and taking the feat spends the ASI choice, so dnd.asi
        // drops from 1 to 0.
        host.send(p, Net.ActionPayload.FEAT, FeatData.SENTINEL, 0, 0);
        assertTrue(IxmeLix.hasFeat(p, FeatData.SENTINEL));
        assertEquals(13, score(p, "dnd.str"));
        assertEquals(0, score(p, "dnd.asi"));
    }

    @Test
    void fightingStyleIsTakenOnceByStyleClasses() {
        // dnd.fsp grants the pending fighting-style pick. The second identical request is refused,
        // and dnd.fsu counts one style used.
        ServerPlayer p = levelled("Fs", 2, 1);
        setScore(p, "dnd.fsp", 1);
        host.send(p, Net.ActionPayload.FIGHTING_STYLE, FeatData.ARCHERY);
        host.send(p, Net.ActionPayload.FIGHTING_STYLE, FeatData.ARCHERY);
        assertEquals("You already have Archery.", TestServer.overlay(p));
        assertTrue(IxmeLix.hasFeat(p, FeatData.ARCHERY));
        assertEquals(1, score(p, "dnd.fsu"));
        // Arrow damage traced: base 2.0, times 1.12 for DEX 12, times 1.2 for Archery. The trident
        // below gets only the 1.3 for DEX 18.
        assertEquals(2.0 * 1.12 * 1.2, StatsTest.shoot(host, p, EntityTypes.ARROW).getBaseDamage(), 1e-9, "Archery on top of DEX 12");
        setScore(p, "dnd.dex", 18);
        assertEquals(2.0 * 1.3, StatsTest.shoot(host, p, EntityTypes.TRIDENT).getBaseDamage(), 1e-9, "a trident: DEX without Archery");

        // Class 1 with the same pending pick gets nothing: the feat bitmask dnd.feats stays 0.
        ServerPlayer wizard = levelled("Fw", 1, 1);
        setScore(wizard, "dnd.fsp", 1);
        host.send(wizard, Net.ActionPayload.FIGHTING_STYLE, FeatData.ARCHERY);
        assertEquals(0, score(wizard, "dnd.feats"));
    }

    @Test
    void subclassIsPickedOnceFromLevelThree() {
        ServerPlayer p = levelled("Sc", 3, 2);
        // At level 2 the pick is ignored and dnd.sub stays 0. At level 3 the first pick (1)
        // sticks, and the later pick of 2 does not replace it on the sheet.
        host.send(p, Net.ActionPayload.SUBCLASS, 1);
        assertEquals(0, score(p, "dnd.sub"));
        setScore(p, "dnd.level", 3);
        host.send(p, Net.ActionPayload.SUBCLASS, 1);
        host.send(p, Net.ActionPayload.SUBCLASS, 2);
        assertEquals(1, host.sheet(p)[105]);
    }

    @Test
    void classOptionNeedsAChoiceWaitingItsLevelAndItsPrerequisite() {
        // At level 1 one option choice waits, and option 2 takes it, so option 3 then finds none.
        // Raising the level to 5 opens more choices.
        ServerPlayer p = levelled("Op", 7, 1);
        host.send(p, Net.ActionPayload.CLASS_OPTION, 9);
        assertEquals("Thirsting Blade needs level 5.", TestServer.overlay(p));
        host.send(p, Net.ActionPayload.CLASS_OPTION, 2);
        host.send(p, Net.ActionPayload.CLASS_OPTION, 3);
        assertEquals("No Eldritch Invocation choice waiting.", TestServer.overlay(p));
        setScore(p, "dnd.level", 5);
        host.send(p, Net.ActionPayload.CLASS_OPTION, 9);
        assertEquals("Thirsting Blade needs Pact of the Blade.", TestServer.overlay(p));
        // Option 0 meets Thirsting Blade's prerequisite, so option 9 is accepted right after it.
        host.send(p, Net.ActionPayload.CLASS_OPTION, 0);
        host.send(p, Net.ActionPayload.CLASS_OPTION, 9);
        host.send(p, Net.ActionPayload.CLASS_OPTION, 2);
        assertEquals("You already have Armor of Shadows.", TestServer.overlay(p));
        // The sheet value is a bitmask of the options taken, bits 0, 2 and 9: 1 + 4 + 512 = 517.
        assertEquals(1 | 1 << 2 | 1 << 9, host.sheet(p)[135]);
    }
}
