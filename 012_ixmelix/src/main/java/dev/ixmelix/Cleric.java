/*
 * Implements a player class kit. The ability entry point sends action numbers to Divine Spark,
 * Turn Undead or a one-time Divine Intervention. Each is gated on level and paid for through
 * Classes.spendOrSay against the per-level caps that resMax returns. A pending Divine Intervention
 * is kept as the "dnd.divine" entity tag, which blocks a second use until longRest removes it. The
 * combat and stats hooks add level-scaled dice to weapon hits under a cooldown and keep the
 * Protector armor bonus in step with the chest slot.
 */
package dev.ixmelix;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.phys.Vec3;

/**
 * The Cleric class kit. Channel Divinity (resource 0) powers Divine Spark (action 1) and Turn Undead (action 2);
 * sneaking with action 1 spends Divine Intervention (resource 1) from level 10.
 */
final class Cleric implements ClassKit {

    /** Armor modifier id for the Protector option. */
    private static final Identifier MOD_PROTECTOR = Identifier.fromNamespaceAndPath("dungeons_and_crafting", "cleric_protector");

    /** Whether this player is a Cleric who has chosen the given class option. */
    static boolean opt(ServerPlayer player, String id) {
        // Short-circuit order means the "dnd.opts" score is only read for a player who passes the
        // class check.
        return Classes.is(player, 6) && ClassData.hasOpt(Classes.score(player, "dnd.opts"), 6, id);
    }

    /** Divine Spark's d8 count: 1, then 2 at level 7, 3 at 13, 4 at 18. */
    static int sparkDice(int level) {
        // Thresholds are tested from the highest down, so level 12 fails 18 and 13, passes 7, and
        // gets 2 dice.
        return level >= 18 ? 4 : (level >= 13 ? 3 : (level >= 7 ? 2 : 1));
    }

    /** Channel Divinity uses (resource 0) and Divine Intervention (resource 1); other resources belong to the subclass. */
    @Override
    public int resMax(ServerPlayer player, int resource, int level, int sub) {
        return switch (resource) {
            // Zero below level 2, 2 at levels 2–5, 3 at 6–17 and 4 from 18; for example level 6
            // gives 3 uses.
            case 0 -> level >= 18 ? 4 : (level >= 6 ? 3 : (level >= 2 ? 2 : 0));
            // A single use exists, and only from level 10.
            case 1 -> level >= 10 ? 1 : 0;
            default -> SubclassFeatures.resMax(player, 6, resource, level, sub);
        };
    }

    /** Action 1 casts Divine Spark (Divine Intervention while sneaking), action 2 Turn Undead; others go to the subclass. */
    @Override
    public void ability(ServerPlayer player, int arg) {
        int level = Classes.level(player);
        // The sneak branch is tested before plain action 1, so sneaking never falls through to
        // Divine Spark; either shift held or a crouching pose counts.
        if (arg == 1 && (player.isShiftKeyDown() || player.isCrouching())) {
            if (level < 10) {
                Classes.tell(player, "Divine Intervention unlocks at level 10.", 11184810);
                return;
            }
            // The tag is checked before any resource is spent, so a repeated activation costs
            // nothing.
            if (player.entityTags().contains("dnd.divine")) {
                Classes.tell(player, "Your god is already listening: cast a Cleric spell.", 16770688);
                return;
            }
            // Spending comes only after every refusal check, and a false result returns before the
            // tag is set or the function runs.
            if (!Classes.spendOrSay(player, 1, 1)) return;
            player.addTag("dnd.divine");
            IxmeLix.runFunction(player, "dnd:class/cleric/intervention");
            Classes.chat(player, "\u271F Divine Intervention: your next Cleric spell "
                    + (level >= 20 ? "of any level" : "up to 5th level") + " needs no slot.", 16770688);
        } else if (arg == 1) {
            if (level < 2) {
                Classes.tell(player, "Channel Divinity unlocks at level 2.", 11184810);
                return;
            }
            if (!Classes.spendOrSay(player, 0, 1)) return;
            divineSpark(player, level);
        } else if (arg == 2) {
            if (level < 2) {
                Classes.tell(player, "Channel Divinity unlocks at level 2.", 11184810);
                return;
            }
            if (!Classes.spendOrSay(player, 0, 1)) return;
            turnUndead(player, level);
        } else {
            SubclassFeatures.ability(player, 6, arg);
        }
    }

    /** Whether the target counts as an ally: players, tamed animals, villagers, wandering traders and iron golems. */
    static boolean ally(ServerPlayer player, LivingEntity target) {
        return target instanceof ServerPlayer
                || (target instanceof TamableAnimal animal && animal.isTame())
                || target.getType() == EntityTypes.VILLAGER
                || target.getType() == EntityTypes.WANDERING_TRADER
                || target instanceof IronGolem;
    }

    /** Divine Spark: radiant damage to a looked-at foe (halved on a save), or healing for an ally, or the caster if nothing is targeted. */
    static void divineSpark(ServerPlayer player, int level) {
        // A null target means nothing was found within 6.5 reach, which leads to the self-heal
        // branch.
        LivingEntity target = Classes.lookTarget(player, 6.5);
        // Example: at level 7 this rolls 2d8, so rolls of 5 and 6 with a modifier of +3 give 14; a
        // negative modifier is clamped to 0 and never lowers the roll.
        int amount = Classes.dice(player, sparkDice(level), 8) + Math.max(0, Classes.mod(player, 4));
        if (target != null && !ally(player, target)) {
            boolean saved = Classes.creatureSave(target, 2, Classes.dc(player, 4), "Divine Spark");
            // On a save the damage is half as a float (13 becomes 6.5), while the chat text uses
            // integer division and shows 6.
            SpellEffects.spellDamage(player, target, saved ? amount / 2f : amount, "radiant");
            SpellEffects.runAs(target, "dnd:class/cleric/spark_harm");
            Classes.tell(player, "\u2600 Divine Spark: " + (saved ? amount / 2 : amount) + " radiant"
                    + (saved ? " (saved)" : ""), 16770688);
        } else {
            // Allies, and the caster when nothing is targeted, are healed the full amount with no
            // save.
            LivingEntity mend = target == null ? player : target;
            mend.heal(amount);
            SpellEffects.runAs(mend, "dnd:class/cleric/spark_heal");
            Classes.tell(player, "\u2600 Divine Spark: " + mend.getName().getString()
                    + " heals " + amount, 16770688);
        }
    }

    /** Turn Undead: undead within 6 blocks that fail the save are turned for 1200 ticks; from level 5 they also take radiant damage. */
    static void turnUndead(ServerPlayer player, int level) {
        IxmeLix.runFunction(player, "dnd:class/cleric/turn");
        int turned = 0;
        // Rolled once and shared by every undead that fails its save. The dice count is the
        // modifier floored at 1, so +3 gives 3d8 and -1 gives 1d8. Below level 5 the value is 0,
        // which skips both the damage and the message suffix.
        int seared = level >= 5 ? Classes.dice(player, Math.max(1, Classes.mod(player, 4)), 8) : 0;
        // The bounding box grows 6 blocks on every side, so the area is a box around the player,
        // not a sphere.
        for (LivingEntity undead : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(6.0),
                entity -> entity.isAlive() && entity.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD))) {
            // A successful save skips the creature entirely: it is not counted, turned or damaged.
            if (Classes.creatureSave(undead, 4, Classes.dc(player, 4), "Turn Undead")) continue;
            turned++;
            SpellEffects.turn(player, undead, 1200);
            if (seared > 0) SpellEffects.spellDamage(player, undead, seared, "radiant");
            SpellEffects.runAs(undead, "dnd:class/cleric/turned");
        }
        Classes.tell(player, "\u271F Turn Undead: " + turned + " turned"
                + ((seared > 0 && turned > 0) ? ", seared for " + seared + " radiant" : ""), 16770688);
    }

    /** Pushes the entity horizontally away from a point and makes a mob drop its target. */
    static void flee(LivingEntity entity, Vec3 from) {
        // The vertical part is zeroed so the push stays horizontal.
        Vec3 away = entity.position().subtract(from).multiply(1, 0, 1);
        // When the entity stands within 0.1 blocks of the point, a fixed +x direction is used so
        // that an almost-zero vector is never normalized.
        if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0);
        Vec3 push = away.normalize().scale(0.35);
        entity.push(push.x, 0.05, push.z);
        if (entity instanceof Mob mob) mob.setTarget(null);
    }

    /** From level 7, a weapon hit adds 1d8 (2d8 from level 14), limited by the cleric.strike cooldown. */
    @Override
    public float dealt(ServerPlayer player, LivingEntity target, DamageSource source,
                       float amount, boolean direct) {
        int level = Classes.level(player);
        // Short-circuit order means Classes.use is only reached for a weapon hit at level 7 or
        // above, so other damage never touches the cleric.strike cooldown.
        if (level >= 7 && SpellEffects.weaponHit(source, player)
                && Classes.use(player, "cleric.strike", 120)) {
            // At level 14 this adds 2d8 to the incoming amount; the direct flag does not change
            // the roll.
            amount += Classes.dice(player, level >= 14 ? 2 : 1, 8);
            SpellEffects.runAs(target, "dnd:class/cleric/spark_harm");
        }
        return amount;
    }

    /**
     * No per-tick behavior.
     */
    @Override
    public void tick(ServerPlayer player, int ticks) {}

    /** A long rest clears a pending Divine Intervention. */
    @Override
    public void longRest(ServerPlayer player) { player.removeTag("dnd.divine"); }

    @Override
    public void stats(ServerPlayer player, boolean active) {
        // The bonus needs all three: the kit is active, the player has the Protector option and
        // wears something in the chest slot.
        boolean guard = active && opt(player, "protector") && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        // This is called on every stats update with either 2 or 0, so removing the chest item
        // brings the bonus back to 0 on the next call.
        IxmeLix.modifier(player, Attributes.ARMOR, MOD_PROTECTOR, guard ? 2 : 0,
            AttributeModifier.Operation.ADD_VALUE);
    }
}
