/*
 * Checks how ability scores become attribute modifiers and projectile damage. Scores are set
 * directly, and a server tick lets the mod refresh the player's modifiers. bonus subtracts the
 * base value from the current value, so only added modifiers are measured. shoot, which
 * LevelUpTest also uses, builds an owned projectile and adds it to the world; its damage is
 * already scaled when shoot returns, without a tick.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Ability-score modifiers on the player's attributes and on arrows the player shoots. */
class StatsTest {
    final TestServer host = new TestServer();

    /**
     * This is the sum of the modifiers the mod and gear add, and it is 0 when there are none.
     */
    static double bonus(ServerPlayer p, Holder<Attribute> attribute) {
        return p.getAttributeValue(attribute) - p.getAttributeBaseValue(attribute);
    }

    @Test
    void strengthAndDexterityBecomeAttributeModifiers() {
        ServerPlayer p = host.character("St", 1);
        setScore(p, "dnd.str", 14);
        setScore(p, "dnd.dex", 12);
        // STR 14 yields +1.5 attack damage, and DEX 12 adds 0.004 to movement speed, 4% of the
        // base 0.1.
        host.tick(1);
        assertEquals(1.5, bonus(p, Attributes.ATTACK_DAMAGE), 1e-9);
        assertEquals(0.004, bonus(p, Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(0, bonus(p, Attributes.BLOCK_BREAK_SPEED), "no pickaxe or axe in hand");
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
        // With a pickaxe held, block break speed gains 0.24. dnd.marmor gives +6 armor only while
        // the chest slot is empty.
        setScore(p, "dnd.marmor", 1);
        host.tick(1);
        assertEquals(0.24, bonus(p, Attributes.BLOCK_BREAK_SPEED), 1e-9);
        assertEquals(6, bonus(p, Attributes.ARMOR), "Mage Armor without a chestplate");
        p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.IRON_CHESTPLATE));
        host.tick(1);
        assertEquals(0, bonus(p, Attributes.ARMOR));
        setScore(p, "dnd.feats", 1 << FeatData.WAR_CASTER);
        p.setItemSlot(EquipmentSlot.MAINHAND, TestServer.focus());
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
        host.tick(1);
        // Trace: base 0.1 times 1.04 for DEX, times 4/3 while a War Caster uses the focus, minus
        // 0.1, gives about 0.0387. Releasing the item drops the bonus back to 0.004.
        assertEquals(0.1 * 1.04 * 4 / 3 - 0.1, bonus(p, Attributes.MOVEMENT_SPEED), 1e-9, "War Caster using a focus");
        p.releaseUsingItem();
        host.tick(1);
        assertEquals(0.004, bonus(p, Attributes.MOVEMENT_SPEED), 1e-9);

        var respawn = new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN);
        // The first respawn request arrives while the player is alive and is ignored. After 100
        // magic damage kills the player, the same request swaps in a new entity.
        p.connection.handleClientCommand(respawn);
        assertSame(p, p.connection.player, "only a dead player respawns");
        p.hurtServer(p.level(), p.damageSources().magic(), 100);
        p.connection.handleClientCommand(respawn);
        ServerPlayer back = p.connection.player;
        assertNotSame(p, back);
        assertEquals(back.getMaxHealth(), back.getHealth());
        assertEquals(1.5, bonus(back, Attributes.ATTACK_DAMAGE), 1e-9, "the new entity has the STR modifier at once");
    }

    /** A projectile of the type (base damage 2) that the player shoots. */
    static <T extends AbstractArrow> T shoot(TestServer host, ServerPlayer p, EntityType<T> type) {
        // The owner is set before the projectile is added, so it enters the world already
        // belonging to the shooter.
        T arrow = type.create(host.server.overworld(), EntitySpawnReason.TRIGGERED);
        arrow.setOwner(p);
        host.server.overworld().addFreshEntity(arrow);
        return arrow;
    }

    @Test
    void dexterityScalesArrowsOnceAndOnlyForCreatedShooters() {
        ServerPlayer p = host.character("Ar", 3);
        setScore(p, "dnd.dex", 14);
        Arrow arrow = shoot(host, p, EntityTypes.ARROW);
        // DEX 14 scales the base 2.0 by 1.18 to 2.36, and adding the same arrow again must not
        // scale it a second time.
        assertEquals(2.36, arrow.getBaseDamage(), 1e-9);
        host.server.overworld().addFreshEntity(arrow);
        assertEquals(2.36, arrow.getBaseDamage(), 1e-9, "an arrow loaded again keeps its damage");
        // A joined player who never finalized a character leaves the damage at 2.0.
        assertEquals(2.0, shoot(host, host.join("Ar2"), EntityTypes.ARROW).getBaseDamage(), "no character yet");
    }
}
