/*
 * Implements the Rogue class as a ClassKit, whose hooks the rest of the mod calls for abilities,
 * outgoing and incoming damage, saves, ticks and attribute refreshes. Rogue flags and the chosen
 * Cunning Strike option live in the player's "dnd.cst" score, and cooldowns are keyed by names
 * such as "rogue.sneak" through Classes. One static map holds Disengage timers: ability and
 * cunningStrike fill it, tick counts it down, and stats turns it into a knockback-resistance
 * modifier. Sneak Attack in dealt depends on advantage, the weapon check and the Cunning Strike
 * choice made with ability.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Rogue class features: Sneak Attack with Cunning Strike, Cunning Action (Dash and
 * Disengage, or Hide while sneaking), Steady Aim, Uncanny Dodge, Evasion, Reliable
 * Talent, Slippery Mind, Elusive and Stroke of Luck.
 */
final class Rogue implements ClassKit {

    // State flags.
    static final int HIDDEN = 0, AIMED = 2, SNEAK_READY = 4;

    /**
     * Every modifier identifier is built in the mod's namespace, so the same path always gives the
     * same key, and stats replaces its earlier modifier rather than stacking a new one.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    private static final Identifier MOD_TALENT   = id("rogue_reliable_talent");
    private static final Identifier MOD_DISENGAGE = id("rogue_disengage");
    // Ticks of Disengage left; while present the player has full knockback resistance.
    private static final Map<UUID, Integer> disengage = new HashMap<>();

    /**
     * Drops the player's Disengage timer so the static map keeps no entry for that UUID.
     */
    static void forget(UUID uuid) {
        disengage.remove(uuid);
    }

    // Cunning Strike options, their cost in Sneak Attack dice and the level each unlocks.
    static final String[] STRIKE = {
            "Off", "Poison", "Trip", "Withdraw", "Daze", "Knock Out", "Obscure"};
    /**
     * Indexed in parallel with STRIKE. A cost is paid in Sneak Attack d6, so Knock Out at index 5
     * costs 6 dice.
     */
    private static final int[] STRIKE_COST  = {0, 1, 1, 1, 2, 6, 3};
    /**
     * Index 0 needs level 0, which keeps the cycling loop in ability from ever running forever.
     */
    private static final int[] STRIKE_LEVEL = {0, 5, 5, 5, 14, 14, 14};

    /** Sneak Attack dice: 1d6 at level 1, then every odd level. */
    static int sneakDice(int level) {
        // Integer division rounds down, so level 1 gives 1, level 2 gives 1, level 3 gives 2 and
        // level 20 gives 10.
        return (level + 1) / 2;
    }

    static int strike(ServerPlayer player) {
        // The option sits in bits 5 to 7 of "dnd.cst". For example, a score of 101 (binary
        // 1100101) shifted right by 5 is 3, and 3 & 7 is 3, which is Withdraw.
        return (Classes.score(player, "dnd.cst") >> 5) & 7;
    }

    private static void setStrike(ServerPlayer player, int strike) {
        // Clears only bits 5 to 7 and ORs in the new value, so flag bits held lower in the same
        // score stay untouched.
        Classes.set(player, "dnd.cst",
                (Classes.score(player, "dnd.cst") & ~(7 << 5)) | ((strike & 7) << 5));
    }

    @Override
    public int resMax(ServerPlayer player, int res, int level, int sub) {
        // Resource 0 is Stroke of Luck, with one use at level 20 and none before. rescueSave
        // spends it through Classes.spend(player, 0, 1).
        if (res == 0) return level >= 20 ? 1 : 0;   // Stroke of Luck
        return SubclassFeatures.resMax(player, 4, res, level, sub);
    }

    @Override
    public int state(ServerPlayer player) {
        // Bit 0x10 is never trusted from the stored score. It is cleared and then set again only
        // while the "rogue.sneak" cooldown is ready, so it always shows current Sneak Attack
        // readiness.
        int state = Classes.score(player, "dnd.cst") & ~0x10;
        if (Classes.ready(player, "rogue.sneak")) state |= 0x10;
        return state;
    }

    /**
     * 1: Cunning Action (level 2) — Dash and Disengage, or Hide while sneaking.
     * 2: Steady Aim (level 3).
     * Otherwise the subclass ability if it takes this slot, else cycles Cunning Strike (level 5).
     */
    @Override
    public void ability(ServerPlayer player, int b) {
        int level = Classes.level(player);
        if (b == 1) {
            if (level < 2) { Classes.tell(player, "Cunning Action unlocks at level 2.", 0xAAAAAA); return; }
            // The shared "rogue.action" cooldown covers both Hide and Dash, so using one also
            // blocks the other until it expires.
            if (!Classes.use(player, "rogue.action", 120)) {
                Classes.tell(player, "Cunning Action: once per round.", 0xAAAAAA); return;
            }
            if (player.isShiftKeyDown() || player.isCrouching()) {
                // Hide: invisibility, which breaks on any attack.
                player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 100, 0, false, false, true));
                Classes.setState(player, HIDDEN, true);
                IxmeLix.runFunction(player, "dnd:class/rogue/hide");
                Classes.tell(player, "☽ Hide: you slip out of sight (5 s, ends when you attack)", 0x8FA3B8);
                return;
            }
            // Dash as a burst of speed; Disengage rides on it as knockback resistance
            // for the same three seconds.
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1, false, false, true));
            // Starts a 60-tick Disengage counter to match the 3-second Speed. tick decrements it
            // and stats grants full knockback resistance while it exists.
            disengage.put(player.getUUID(), 60);
            IxmeLix.runFunction(player, "dnd:class/rogue/dash");
            Classes.tell(player, "☽ Dash and Disengage (3 s)", 0x8FA3B8);
            return;
        }

        if (b == 2) {
            if (level < 3) { Classes.tell(player, "Steady Aim unlocks at level 3.", 0xAAAAAA); return; }
            // AIMED stays set until dealt clears it after a Sneak Attack. Slowness amplifier 6 for
            // 20 ticks nearly roots the player while aiming.
            Classes.setState(player, AIMED, true);
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 6, false, false, true));
            IxmeLix.runFunction(player, "dnd:class/rogue/aim");
            Classes.tell(player, "☽ Steady Aim: your next attack has advantage", 0x8FA3B8);
            return;
        }

        // Button values other than 1 and 2 go to the subclass first when it claims them, and only
        // otherwise cycle Cunning Strike.
        if (Classes.sub(player) > 0 && SubclassFeatures.handlesB(player)) {
            SubclassFeatures.ability(player, 4, b);
            return;
        }

        if (level < 5) { Classes.tell(player, "Cunning Strike unlocks at level 5.", 0xAAAAAA); return; }
        int strike = strike(player);
        // Steps forward and wraps, skipping options above the player's level. At level 5 from
        // Withdraw (3), indexes 4, 5 and 6 need level 14, so the loop lands on 0, Off.
        do {
            strike = (strike + 1) % STRIKE.length;
        } while (STRIKE_LEVEL[strike] > level);
        setStrike(player, strike);
        Classes.tell(player, "☽ Cunning Strike: " + STRIKE[strike]
                + (strike > 0 ? " (costs " + STRIKE_COST[strike] + "d6 of Sneak Attack)" : ""), 0x8FA3B8);
    }

    // Sneak Attack.
    static boolean finesseOrRanged(ServerPlayer player, DamageSource source) {
        // An arrow counts whatever the main hand holds. Otherwise only items tagged as swords, or
        // a trident, qualify.
        if (source.getDirectEntity() instanceof AbstractArrow) return true;
        ItemStack held = player.getMainHandItem();
        return held.is(ItemTags.SWORDS) || held.is(Items.TRIDENT);
    }

    static boolean advantage(ServerPlayer player, LivingEntity target) {
        // Invisible is Hide’s doing — the invisible player can’t be seen.
        if (Classes.state(player, AIMED) || player.isInvisible()) return true;
        // A mob with no target, or one aimed at someone else, also grants advantage.
        if (target instanceof Mob mob && mob.getTarget() != player) return true;   // its attention is elsewhere
        if (Classes.allyNear(player, target, 2.0)) return true;                    // a friend nearby
        // The target faces away from you.
        Vec3 facing = target.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 toward = player.position().subtract(target.position()).multiply(1, 0, 1).normalize();
        // A dot product below -0.5 means the player stands within 60 degrees of directly behind
        // the target. A target facing +x with the player on its -x side gives a dot of -1.
        return facing.lengthSqr() > 0 && toward.lengthSqr() > 0 && facing.dot(toward) < -0.5;
    }

    /** Attacking ends Hide. */
    @Override
    public void onAttack(ServerPlayer player, Entity target) {
        breakHide(player);
    }

    static void breakHide(ServerPlayer player) {
        // The early return keeps invisibility from other sources, such as a potion, from being
        // stripped when the player isn't hidden.
        if (!Classes.state(player, HIDDEN)) return;
        Classes.setState(player, HIDDEN, false);
        player.removeEffect(MobEffects.INVISIBILITY);
    }

    @Override
    public float dealt(ServerPlayer player, LivingEntity target, DamageSource source, float damage, boolean direct) {
        int level = Classes.level(player);
        boolean advantage = advantage(player, target)
                || SubclassFeatures.sneakAdvantage(player, target);
        // Advantage and the weapon are checked before Classes.use, so the "rogue.sneak" cooldown
        // is spent only on a qualifying hit.
        if (finesseOrRanged(player, source) && advantage && Classes.use(player, "rogue.sneak", 120)) {
            // Subclasses may add dice.
            int dice = sneakDice(level) + SubclassFeatures.extraSneakDice(player, target);
            // Below level 5, a stored option is ignored even if the score holds one.
            int mode = level >= 5 ? strike(player) : 0;
            String strike = "";
            // Cunning Strike is paid out of the sneak attack's own dice.
            if (mode > 0 && dice >= STRIKE_COST[mode]) {
                // The strike costs dice only if the pool can cover it, and then the remaining dice
                // are rolled. At level 14 with Knock Out, 7 dice minus 6 leaves 1d6.
                dice -= STRIKE_COST[mode];
                strike = cunningStrike(player, target, mode);
            }
            int gain = Classes.dice(player, dice, 6);
            damage += gain;
            Classes.setState(player, AIMED, false);
            // A Sneak Attack ends Hide here as well, so damage dealt without passing through
            // onAttack still reveals the player.
            breakHide(player);
            IxmeLix.runFunction(player, "dnd:class/rogue/sneak_attack");
            Classes.tell(player, "☽ Sneak Attack " + dice + "d6 = +" + gain + strike, 0xC9D6E8);
            // Subclass riders on a sneak attack.
            damage = SubclassFeatures.onSneakAttack(player, target, damage);
        }
        // Drop Steady Aim if this attack had no advantage.
        if (Classes.state(player, AIMED) && !advantage) Classes.setState(player, AIMED, false);
        return damage;
    }

    /** Cunning Strike's rider. Returns a chat suffix describing how it went. */
    private static String cunningStrike(ServerPlayer player, LivingEntity target, int mode) {
        // The DC is worked out once and shared by every option. creatureSave returning true means
        // the target resisted and gets no effect.
        int dc = Classes.dc(player, 1);
        switch (mode) {
            case 1 -> {   // Poison: save or poisoned for 6 s
                if (Classes.creatureSave(target, 2, dc, "Poison")) return " (it shrugs off the poison)";
                target.addEffect(new MobEffectInstance(MobEffects.POISON, 120, 1, false, true, true));
                return " · Poisoned";
            }
            case 2 -> {   // Trip: save or slowed and pushed down
                if (Classes.creatureSave(target, 1, dc, "Trip")) return " (it keeps its feet)";
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 4, false, true, true));
                // Horizontal momentum drops to 20 percent while -0.4 is added downward, which
                // makes the trip read as a fall.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.2, 1, 0.2).add(0, -0.4, 0));
                return " · Tripped";
            }
            case 3 -> {   // Withdraw: speed and Disengage, no save
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 40, 2, false, false, true));
                // Shares the Disengage map with Dash, so a 40-tick Withdraw overwrites any longer
                // Dash counter still running.
                disengage.put(player.getUUID(), 40);
                return " · Withdraw";
            }
            case 4 -> {   // Daze: save or slowed and weakened for 6 s
                if (Classes.creatureSave(target, 2, dc, "Daze")) return " (it stays alert)";
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 1, false, true, true));
                return " · Dazed";
            }
            case 5 -> {   // Knock Out: save or heavily slowed and weakened, losing its target
                if (Classes.creatureSave(target, 2, dc, "Knock Out")) return " (it stays conscious)";
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 9, false, true, true));
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 9, false, true, true));
                // Clearing the mob's target also lets the next hit count as advantage through the
                // attention check.
                if (target instanceof Mob mob) mob.setTarget(null);
                return " · Knocked Out";
            }
            case 6 -> {   // Obscure: save or blinded for 6 s
                if (Classes.creatureSave(target, 1, dc, "Obscure")) return " (it blinks the dust away)";
                target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0, false, true, true));
                if (target instanceof Mob mob) {
                    mob.setTarget(null);
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 120, 1, false, true, true));
                }
                return " · Blinded";
            }
            default -> { return ""; }
        }
    }

    @Override
    public float taken(ServerPlayer player, DamageSource source, float damage, Entity attacker) {
        int level = Classes.level(player);
        if (attacker instanceof LivingEntity && attacker != player) {
            // The 10 percent cut comes before the Uncanny Dodge check, so the 2-damage threshold
            // applies to the reduced value. At level 18, 2.1 becomes 1.89, no dodge triggers and
            // its cooldown isn't spent, while 10 becomes 9 and then 4.5.
            if (level >= 18) damage *= 0.9f;   // Elusive, as a flat reduction
            // Uncanny Dodge: halve this hit, on its own cooldown.
            if (level >= 5 && damage >= 2 && Classes.use(player, "rogue.dodge", 120)) {
                damage *= 0.5f;
                Classes.tell(player, "☽ Uncanny Dodge: half damage", 0xC9D6E8);
            }
        }
        return damage;
    }

    /** 7th-level Evasion. */
    @Override
    public boolean evasion(ServerPlayer player) {
        // Only reports the level gate. Whatever Evasion changes is applied by the caller.
        return Classes.level(player) >= 7;
    }

    // Slippery Mind (level 15): extra save proficiencies as a bit mask.
    @Override
    public int extraSaves(ServerPlayer player, int level, int sub) {
        // 48 sets bits 4 and 5 of the save mask. The sub argument is not consulted.
        return level >= 15 ? 48 : 0;
    }

    @Override
    public boolean rescueSave(ServerPlayer player, int save) {
        // Stroke of Luck (level 20): turn a failed save into a success.
        if (Classes.level(player) >= 20 && Classes.spend(player, 0, 1)) {
            Classes.tell(player, "✧ Stroke of Luck: the save succeeds", 0xFFE08A);
            return true;
        }
        return false;
    }

    @Override
    public void tick(ServerPlayer player, int ticks) {
        // Hide ends the instant the invisibility is gone.
        if (Classes.state(player, HIDDEN) && !player.hasEffect(MobEffects.INVISIBILITY))
            Classes.setState(player, HIDDEN, false);
        // Returning null from computeIfPresent removes the entry, so a counter put at 60 is gone
        // after 60 ticks and stats then sets knockback resistance to 0.
        disengage.computeIfPresent(player.getUUID(),
                (id, left) -> left > 1 ? left - 1 : null);
    }

    @Override
    public void stats(ServerPlayer player, boolean active) {
        // Reliable Talent: +10% block breaking speed from level 7.
        IxmeLix.modifier(player, Attributes.BLOCK_BREAK_SPEED, MOD_TALENT,
                active && Classes.level(player) >= 7 ? 0.10 : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Resistance follows only whether a Disengage entry exists, so it lasts exactly as long as
        // the counter that tick keeps.
        IxmeLix.modifier(player, Attributes.KNOCKBACK_RESISTANCE, MOD_DISENGAGE,
                active && disengage.containsKey(player.getUUID()) ? 1.0 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
    }
}
