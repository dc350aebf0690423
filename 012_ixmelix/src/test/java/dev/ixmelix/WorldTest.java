/*
 * Exercises mod hooks tied to the world rather than to sheet actions: gate naming through a menu
 * payload and command storage, a reward on a kill, breaking blocks around a mined block, and
 * checks on light and water. subclassed builds a character, raises its level and sends a subclass
 * pick in one step, so each test starts with its subclass feature active. Most checks run some
 * host ticks before asserting, because those effects come from the mod's per-tick handling.
 */
package dev.ixmelix;

import static dev.ixmelix.IxmeLix.setScore;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Gate naming, the hooks on deaths and broken blocks, and the rules that read light and water. */
class WorldTest {
    final TestServer host = new TestServer();

    /**
     * The level is set before the subclass pick so that the level-3 requirement on subclass choice
     * is already met.
     */
    ServerPlayer subclassed(String name, int cls, int sub, int level) {
        ServerPlayer p = host.character(name, cls);
        setScore(p, "dnd.level", level);
        host.send(p, Net.ActionPayload.SUBCLASS, sub);
        return p;
    }

    @Test
    void gateOwnerNamesTheGateTheMenuWasOpenedFor() {
        ServerPlayer p = host.join("Ga"), other = host.join("Gb");
        // Player id 4 matches the gate's dnd.owner, while the other player has no id set.
        setScore(p, "dnd.pid", 4);
        Marker gate = host.spawn(EntityTypes.MARKER, 0, 0, 5);
        gate.addTag("dnd.gate");
        host.set(gate, "dnd.link", 8);
        host.set(gate, "dnd.owner", 4);
        // Names are kept in command storage dnd:gnames as entries of a name and a link. The gate's
        // link 8 selects Home as its current name.
        host.server.getCommandStorage().set(Identifier.parse("dnd:gnames"),
                TagParser.parseCompoundFully("{L:[{name:\"Home\",link:8},{name:\"attic\",link:3},{name:\"Attic\",link:4}]}"));
        // Setting dnd.gname to a link asks for the menu. Both players ask, but the naming request
        // from the other player is then refused.
        setScore(p, "dnd.gname", 8);
        setScore(other, "dnd.gname", 8);
        host.tick(1);
        Net.GateMenuPayload menu = host.last(p, Net.GateMenuPayload.class);
        assertEquals("Home", menu.current());
        assertEquals(List.of("attic"), menu.names());
        host.send(other, new Net.GateNamePayload(8, "Mine"));
        assertEquals("⊚ Only the gate's caster can name it.", TestServer.overlay(other));
        // A reply for link 3 while the menu was opened for 8 spends the menu, so the following
        // reply for 8 gets no answer.
        host.send(p, new Net.GateNamePayload(3, "Cellar"));
        host.send(p, new Net.GateNamePayload(8, "Cellar"));
        assertTrue(p.chatMessages.isEmpty() && p.overlayMessages.isEmpty(), "a reply for another gate uses up the menu");
        // Reopening the menu allows the real rename. The stored name loses its outer spaces and
        // the § formatting character.
        setScore(p, "dnd.gname", 8);
        host.tick(1);
        host.send(p, new Net.GateNamePayload(8, " §Cellar "));
        assertEquals("Cellar", host.server.getCommandStorage().get(Identifier.parse("dnd:tmp")).getCompoundOrEmpty("gn").getStringOr("name", ""));
        assertTrue(TestServer.chat(p).startsWith("⊚ Gate named Cellar."));
    }

    @Test
    void hexbladeCurseFeedsTheWarlockWhenTheCursedFoeDies() {
        // Class ability 3 lays the curse that the kill below pays out.
        ServerPlayer p = subclassed("Hx", 7, 1, 3);
        setScore(p, "dnd.cha", 14);
        Zombie foe = host.spawn(EntityTypes.ZOMBIE, 0, 0, 3);
        host.send(p, Net.ActionPayload.CLASS_ABILITY, 3);
        p.setHealth(5);
        // A 100-damage player attack kills the cursed zombie. The heal of 5 takes health from 5 to
        // 10 and is announced in the overlay.
        foe.hurtServer(host.server.overworld(), p.damageSources().playerAttack(p), 100);
        assertEquals(10, p.getHealth(), "level 3 + CHA modifier 2");
        assertEquals("☠ The curse feeds you: +5", TestServer.overlay(p));
    }

    @Test
    void resonantPickBreaksTheSquareAroundASneakingBardsBlock() {
        // With a pickaxe and a pitch of 90 the player looks straight down, so the square lies flat
        // in the stone layer at y 10.
        ServerPlayer p = subclassed("Rp", 9, 4, 14);
        p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
        p.setXRot(90);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) host.server.overworld().setBlockAndUpdate(new BlockPos(x, 10, z), Blocks.STONE.defaultBlockState());
        // Not sneaking: only the target block goes.
        p.gameMode.destroyBlock(new BlockPos(0, 10, 0));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(1, 10, 1)).is(Blocks.STONE), "only when sneaking");
        p.setShiftKeyDown(true);
        // Sneaking and breaking (0,10,1) clears the 3x3 around it, x -1..1 and z 0..2, so (1,10,1)
        // and (-1,10,0) go while (-1,10,-1) at z -1 stays.
        p.gameMode.destroyBlock(new BlockPos(0, 10, 1));
        assertTrue(host.server.overworld().getBlockState(new BlockPos(1, 10, 1)).isAir());
        assertTrue(host.server.overworld().getBlockState(new BlockPos(-1, 10, 0)).isAir());
        assertTrue(host.server.overworld().getBlockState(new BlockPos(-1, 10, -1)).is(Blocks.STONE), "outside the square");
    }

    @Test
    void shadowMonkSneaksInvisibleOnlyInTheDark() {
        // The shadow subclass is looked up by name, and the player sneaks from the start.
        ServerPlayer p = subclassed("Sh", 11, ClassData.subId(11, "shadow"), 17);
        p.setShiftKeyDown(true);
        ServerLevel level = host.server.overworld();
        host.tick(10);
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY), "in daylight");
        BlockPos roof = p.blockPosition().above(3), torch = p.blockPosition().offset(6, 0, 0);
        // A stone block three above the player's feet shades the player.
        level.setBlockAndUpdate(roof, Blocks.STONE.defaultBlockState());
        host.tick(10);
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY), "under a roof");
        // The effect is removed first, so the next check sees only what is granted while the torch
        // burns.
        p.removeEffect(MobEffects.INVISIBILITY);
        // Torch light, 14 at the block, falls to 8 six blocks away, enough to keep invisibility
        // off.
        level.setBlockAndUpdate(torch, Blocks.TORCH.defaultBlockState());
        host.tick(10);
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY), "a torch six blocks away gives light 8");
        level.setBlockAndUpdate(roof, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(torch, Blocks.AIR.defaultBlockState());
        // With roof and torch removed, only the time of day makes it dark.
        level.setDayTime(18000);
        host.tick(10);
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY), "at midnight");
    }

    @Test
    void rangerGetsDolphinsGraceInWater() {
        ServerPlayer p = host.character("Ra", 5);
        // At level 6 dry land gives no Dolphin's Grace, while water placed in the player's own
        // block does.
        setScore(p, "dnd.level", 6);
        host.tick(20);
        assertFalse(p.hasEffect(MobEffects.DOLPHINS_GRACE));
        host.server.overworld().setBlockAndUpdate(p.blockPosition(), Blocks.WATER.defaultBlockState());
        host.tick(20);
        assertTrue(p.hasEffect(MobEffects.DOLPHINS_GRACE));
    }
}
