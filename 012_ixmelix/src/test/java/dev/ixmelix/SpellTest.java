/*
 * Tests spell handling from two sides. One side is the actions a client sends to learn, prepare
 * and select spells. The other is the scores the data pack sets to signal spell effects, which the
 * mod applies on later ticks. Learning is limited by dnd.learn, dnd.learnc and dnd.maxlvl;
 * preparing needs a focus and fits within dnd.prepmax; selecting writes the spell into the focus
 * item. A signal names a spell as its index plus one in dnd.sig, with targets marked by the
 * dnd.sig_t tag and given per-target scores.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Learning, preparing and selecting spells on a focus; spell effects the data pack signals through scores. */
class SpellTest {
    /**
     * These are spell indexes and also bit positions in dnd.known: learning MISSILE and FROST
     * gives 0b11.
     */
    static final int FROST = 0, MISSILE = 1, SHIELD = 2, FIREBALL = 6;
    final TestServer host = new TestServer();

    @Test
    void wizardLearnsPreparesAndSelectsSpellsOnAFocus() {
        ServerPlayer p = host.character("Wi", 1);
        // The setup grants one spell and one cantrip to learn, spell slots up to level 1 and room
        // for one prepared spell.
        setScore(p, "dnd.learn", 1);
        setScore(p, "dnd.learnc", 1);
        setScore(p, "dnd.maxlvl", 1);
        setScore(p, "dnd.prepmax", 1);
        host.send(p, Net.ActionPayload.LEARN, FIREBALL);
        assertEquals("You need level 3 spell slots to learn that.", TestServer.overlay(p));
        // MISSILE spends dnd.learn, so SHIELD is refused, yet FROST still goes through on
        // dnd.learnc, and both counters end at 0.
        host.send(p, Net.ActionPayload.LEARN, MISSILE);
        host.send(p, Net.ActionPayload.LEARN, SHIELD);
        assertEquals("No spells left to learn this level.", TestServer.overlay(p));
        host.send(p, Net.ActionPayload.LEARN, FROST);
        assertEquals(0b11, score(p, "dnd.known"));
        assertEquals(0, score(p, "dnd.learn") + score(p, "dnd.learnc"));

        // Without a focus in the main hand, preparing is refused. Once the book is held, MISSILE
        // fills the single place and FROST is still accepted.
        host.send(p, Net.ActionPayload.PREPARE, MISSILE);
        assertTrue(TestServer.overlay(p).startsWith("Hold your spellcasting focus"));
        ItemStack book = TestServer.focus();
        p.setItemSlot(EquipmentSlot.MAINHAND, book);
        host.send(p, Net.ActionPayload.PREPARE, MISSILE);
        host.send(p, Net.ActionPayload.PREPARE, FROST);
        // SHIELD is added to the known bits directly, so the refusal below comes from the full
        // focus and not from an unknown spell.
        setScore(p, "dnd.known", 0b111);
        host.send(p, Net.ActionPayload.PREPARE, SHIELD);
        assertEquals("This focus is full: 1/1 prepared spells.", TestServer.overlay(p), "cantrips don't count for a wizard");
        // Prepared spells are stored on the focus item and come back as FROST then MISSILE, not in
        // the order they were prepared.
        assertArrayEquals(new int[] {FROST, MISSILE}, IxmeLix.prepOf(book));
        // Selecting stores the spell's id in the book's custom data and sets its item model from
        // the focus kind, here arcane.
        host.send(p, Net.ActionPayload.SELECT_SPELL, 1);
        assertEquals("magic_missile", book.get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("dnd_spell", ""));
        assertEquals("dnd:arcane/magic_missile", book.get(DataComponents.ITEM_MODEL).toString());
        assertEquals(1, host.sheet(p)[71]);
    }

    @Test
    void signalledHoldTakesOnlyTheCastersTargetsAndEndsWithALongRest() {
        // The signal score below holds this index plus one, so 0 can mean no signal.
        int hold = SpellData.index("hold_person");
        ServerPlayer p = host.character("Ho", 1);
        // The caster's id 5 is what a target's dnd.sigo must match. The zombie with 6 belongs to
        // another caster, so it is not held and its tag is left in place.
        setScore(p, "dnd.pid", 5);
        Zombie mine = host.spawn(EntityTypes.ZOMBIE, 0, 0, 3), theirs = host.spawn(EntityTypes.ZOMBIE, 0, 0, -3);
        mine.addTag("dnd.sig_t");
        theirs.addTag("dnd.sig_t");
        host.set(mine, "dnd.sigo", 5);
        host.set(theirs, "dnd.sigo", 6);
        setScore(p, "dnd.sigl", 2);
        setScore(p, "dnd.sig", hold + 1);
        host.tick(5);
        assertTrue(mine.isNoAi() && mine.hasEffect(MobEffects.SLOWNESS));
        assertFalse(theirs.isNoAi());
        assertTrue(theirs.entityTags().contains("dnd.sig_t"));
        assertEquals(hold + 1, host.last(p, Net.HudPayload.class).values()[48], "concentrating");
        // Setting dnd.lrest releases the hold within five ticks and clears the concentration slot
        // on the HUD.
        setScore(p, "dnd.lrest", 1);
        host.tick(5);
        assertFalse(mine.isNoAi());
        assertEquals(0, host.last(p, Net.HudPayload.class).values()[48]);
    }

    @Test
    void signalledHealingUsesTheTargetsValueOnce() {
        ServerPlayer p = host.character("He", 6);
        Zombie ally = host.spawn(EntityTypes.ZOMBIE, 0, 0, 3);
        ally.setHealth(5);
        ally.addTag("dnd.sig_t");
        // dnd.sigv carries the heal amount on the target: 5 health plus 6 gives 11.
        host.set(ally, "dnd.sigv", 6);
        setScore(p, "dnd.sig", SpellData.index("healing_word") + 1);
        host.tick(1);
        assertEquals(11, ally.getHealth());
        // The value's score entry is removed once used, so the same heal cannot apply again on a
        // later tick.
        assertNull(host.server.getScoreboard().getPlayerScoreInfo(ally, host.server.getScoreboard().getObjective("dnd.sigv")));
    }
}
