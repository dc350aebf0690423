/*
 * Checks the worn spell-focus slot reached through the Trinkets API. Casters get a one-item slot
 * that accepts only focus items. Preparing goes to the worn focus when none is held, and
 * channeling from it slows movement. slot looks up the inventory by its group and slot name on
 * every call, so each read sees the slot's current state.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.score;
import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import eu.pb4.trinkets.api.TrinketInventory;
import eu.pb4.trinkets.api.TrinketsApi;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The worn spell focus; runs only with the stand-in Trinkets mod loaded (surefire execution "trinkets"). */
class WornFocusTest {
    final TestServer host = new TestServer();

    TrinketInventory slot(ServerPlayer p) {
        return TrinketsApi.getAttachment(p).getInventory("offhand/spell_focus");
    }

    @Test
    void castersWearAFocusPrepareOnItAndChannelFromIt() {
        ServerPlayer p = host.character("Wo", 1);
        host.tick(20);
        TrinketInventory slot = slot(p);
        ItemStack book = TestServer.focus();
        assertEquals(1, slot.getContainerSize());
        // A plain book lacks the custom data that marks a focus and is refused, while the focus
        // book from TestServer is accepted.
        assertFalse(slot.canPlaceItem(0, new ItemStack(Items.BOOK)));
        assertTrue(slot.canPlaceItem(0, book));
        slot.setItem(0, book);
        setScore(p, "dnd.known", 1 << SpellTest.MISSILE);
        setScore(p, "dnd.prepmax", 1);
        // Nothing is held, so the prepare goes to the worn focus.
        host.send(p, Net.ActionPayload.PREPARE, SpellTest.MISSILE);
        assertArrayEquals(new int[] {SpellTest.MISSILE}, IxmeLix.prepOf(slot.getItem(0)));
        assertEquals(1, host.sheet(p)[70], "the sheet's spell pages show the worn focus");
        host.tick(1);
        // After a tick, dnd.tfocus holds the worn focus's spell as its index plus one.
        assertEquals(SpellTest.MISSILE + 1, score(p, "dnd.tfocus"));
        double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
        host.send(p, Net.ActionPayload.CAST_WORN, 1);
        // CAST_WORN 1 starts channeling and multiplies speed by 0.75, and CAST_WORN 0 restores the
        // value read before.
        assertEquals(speed * 0.75, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9, "channeling slows");
        host.send(p, Net.ActionPayload.CAST_WORN, 0);
        assertEquals(speed, p.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
    }

    @Test
    void nonCastersGetNoFocusSlot() {
        // Class 2 gets a slot of size 0 that accepts nothing, not even a focus.
        ServerPlayer p = host.character("Wf", 2);
        host.tick(20);
        assertEquals(0, slot(p).getContainerSize());
        assertFalse(slot(p).canPlaceItem(0, TestServer.focus()));
    }
}
