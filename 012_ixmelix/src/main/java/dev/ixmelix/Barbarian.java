/*
 * Implements the Barbarian class kit, whose hooks the server calls for abilities, damage dealt and
 * taken, saves, death, rests, per-tick updates and attribute refreshes. Rage is the RAGING state
 * slot plus a countdown timer held in Classes. startRage sets both, tick counts the timer down and
 * ends rage at zero or after too long without melee, and endRage clears them. The static lastFight
 * map records the timer value at each melee exchange, so tick can measure idleness as a difference
 * of two timer readings. relentlessDc rises with each Relentless Rage attempt until a long rest,
 * forget or an idle out-of-combat tick removes it.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** The Barbarian: Rage, Unarmored Defense, Reckless Attack, Danger Sense, Fast Movement,
 *  Brutal Strike, Relentless Rage, Persistent Rage, and Primal Champion (L20). */
final class Barbarian implements ClassKit {
    /** state slots: raging, Reckless Attack toggle */
    static final int RAGING = 0, RECKLESS = 1;

    /**
     * Fixed identifiers let every stats call address the same armor, speed and knockback modifiers
     * instead of new ones.
     */
    private static final Identifier MOD_UNARMORED =
            Identifier.fromNamespaceAndPath("dungeons_and_crafting", "barbarian_unarmored_defense");
    private static final Identifier MOD_FAST =
            Identifier.fromNamespaceAndPath("dungeons_and_crafting", "barbarian_fast_movement");
    private static final Identifier MOD_RAGE_KB =
            Identifier.fromNamespaceAndPath("dungeons_and_crafting", "barbarian_rage_knockback");

    /** rage timer value when each raging Barbarian last dealt or took melee damage — rage auto-ends on idle */
    private static final Map<UUID, Integer> lastFight = new HashMap<>();

    /**
     * The idle reference is refreshed only while raging, so a hit outside rage leaves lastFight
     * unchanged; startRage seeds it anyway.
     */
    private static void fought(ServerPlayer player) {
        if (raging(player)) {
            lastFight.put(player.getUUID(), Classes.timer(player));
        }
    }

    /** rage ends 240 timer ticks after the last melee exchange — unless level 15+ */
    private static final int IDLE_TICKS = 240;

    /** Relentless Rage DC by player */
    private static final Map<UUID, Integer> relentlessDc = new HashMap<>();

    /**
     * Both maps are static and keyed by UUID, and this is the only place lastFight entries are
     * removed.
     */
    static void forget(UUID id) {
        lastFight.remove(id);
        relentlessDc.remove(id);
    }

    /**
     * Rage counts only while class id 3 is active and the RAGING slot is set, so a leftover RAGING
     * bit under another class reads as not raging.
     */
    static boolean raging(ServerPlayer player) {
        return Classes.is(player, 3) && Classes.state(player, RAGING);
    }

    /** Rage damage scales with level: +2/+3/+4 */
    static int rageDamage(int level) {
        // Level 8 gives +2, levels 9 to 15 give +3, and level 16 and up gives +4.
        return level >= 16 ? 4 : level >= 9 ? 3 : 2;
    }

    @Override
    public int resMax(ServerPlayer player, int kind, int level, int sub) {
        // Kind 0 is the rage pool: 2 uses at levels 1–2, then 3 from level 3, 4 from 6, 5 from 12
        // and 6 from 17. Other kinds go to the subclass under class id 3.
        if (kind == 0) {
            return level >= 17 ? 6 : level >= 12 ? 5 : level >= 6 ? 4 : level >= 3 ? 3 : 2;
        }
        return SubclassFeatures.resMax(player, 3, kind, level, sub);
    }

    @Override
    public int state(ServerPlayer player) {
        return Classes.score(player, "dnd.cst");
    }

    @Override
    public void ability(ServerPlayer player, int code) {
        // A second press ends rage for free; otherwise one use of resource 0 is spent first, and a
        // false result from spendOrSay leaves the state untouched.
        if (code == 1) {
            if (raging(player)) {
                endRage(player, "You let the rage go.");
                return;
            }
            if (!Classes.spendOrSay(player, 0, 1)) {
                return;
            }
            startRage(player);
        } else if (code == 2) {
            if (Classes.level(player) < 2) {
                Classes.tell(player, "Reckless Attack unlocks at level 2.", 0xAAAAAA);
                return;
            }
            // Reckless costs nothing and simply flips its slot; the datapack function then mirrors
            // the new state.
            boolean on = !Classes.state(player, RECKLESS);
            Classes.setState(player, RECKLESS, on);
            Classes.tell(player, on
                    ? "\u2694 Reckless Attack: you swing with abandon (+20% damage dealt and taken)"
                    : "Reckless Attack off", on ? 0xFF6A3A : 0xAAAAAA);
            IxmeLix.runFunction(player,
                    on ? "dnd:class/barbarian/reckless_on" : "dnd:class/barbarian/reckless_off");
        } else {
            // Codes other than 1 and 2 go to subclass features under class id 3.
            SubclassFeatures.ability(player, 3, code);
        }
    }

    static void startRage(ServerPlayer player) {
        int level = Classes.level(player);
        Classes.setState(player, RAGING, true);
        // The timer is in ticks: 60 * 20 = 1200 below level 15, and 600 * 20 = 12000 from level
        // 15.
        Classes.setTimer(player, (level >= 15 ? 600 : 60) * 20);
        // Seeding lastFight with the fresh timer makes idle time count from the start of this rage
        // rather than from an older entry.
        lastFight.put(player.getUUID(), Classes.timer(player));
        IxmeLix.runFunction(player, "dnd:class/barbarian/rage_on");
        Classes.tell(player, "\u2668 RAGE!  +" + rageDamage(level)
                + " melee damage, physical damage halved", 0xFF6A3A);
        if (level >= 7) {
            // level 7+: leap forward along the look direction
            Vec3 look = player.getLookAngle();
            // Horizontal look is scaled by 0.9, and the vertical push is at least 0.25. Looking
            // level (look.y 0) gives 0.25 upward, and looking straight up gives 0.75.
            player.setDeltaMovement(player.getDeltaMovement().add(
                    look.x * 0.9, Math.max(0.25, look.y * 0.5 + 0.25), look.z * 0.9));
            // Marks the new velocity so the client is sent it.
            player.needsSync = true;
        }
        SubclassFeatures.onRageStart(player);
    }

    static void endRage(ServerPlayer player, String reason) {
        // State and timer are cleared before the subclass hook runs, so raging() already reads
        // false there. The lastFight entry stays and is reseeded by the next startRage.
        Classes.setState(player, RAGING, false);
        Classes.setTimer(player, 0);
        IxmeLix.runFunction(player, "dnd:class/barbarian/rage_off");
        Classes.tell(player, "\u2668 " + reason, 0xC0806A);
        SubclassFeatures.onRageEnd(player);
    }

    @Override
    public float dealt(ServerPlayer player, LivingEntity victim, DamageSource source, float damage, boolean melee) {
        // Non-melee damage passes through unchanged and does not refresh the idle clock.
        if (!melee) {
            return damage;
        }
        fought(player);
        int level = Classes.level(player);
        if (raging(player)) {
            damage += rageDamage(level);
        }
        if (Classes.state(player, RECKLESS)) {
            // The attack strength scale runs from 0 to 1, and 0.9 or more counts as a full swing.
            int fullSwing = player.getAttackStrengthScale(0.5f) >= 0.9f ? 1 : 0;
            // Brutal Strike replaces the 20% rather than stacking with it. Raging at level 10 with
            // Reckless on and a 5-damage hit, a full swing gives 5 + 3 = 8 plus 1d10, while a weak
            // swing gives (5 + 3) * 1.2 = 9.6.
            if (level >= 9 && fullSwing != 0) {
                // Brutal Strike — level 9+: forgo Reckless +20% to add BD to THIS hit + an effect
                int bd = Classes.dice(player, level >= 17 ? 2 : 1, 10);
                damage += bd;
                // Brutal Strike effect: slow and push; level 13+ also weakens
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 1, false, true, true));
                if (level >= 13) {
                    victim.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, true, true));
                }
                // The push points directly away from the player, 0.8 horizontally and 0.25 up.
                Vec3 away = victim.position().subtract(player.position()).normalize();
                victim.push(away.x * 0.8, 0.25, away.z * 0.8);
                IxmeLix.runFunction(player, "dnd:class/barbarian/brutal_strike");
                Classes.tell(player, "\u2694 Brutal Strike +" + bd, 0xFF6A3A);
            } else {
                damage *= 1.2f; // Reckless +20%
            }
        }
        return damage;
    }

    @Override
    public float taken(ServerPlayer player, DamageSource source, float damage, Entity attacker) {
        // Only a living attacker other than the player refreshes the idle clock and triggers the
        // Reckless penalty; damage with no attacker does neither.
        if (attacker instanceof LivingEntity && attacker != player) {
            fought(player);
            if (Classes.state(player, RECKLESS)) {
                damage *= 1.2f; // Reckless gives attackers advantage
            }
        }
        // The Reckless multiplier applies before halving: 10 damage while Reckless and raging
        // becomes 12 and then 6.
        if (raging(player) && physical(source, attacker, player)) {
            damage *= 0.5f;
        }
        return damage;
    }

    /** true for the physical damage Rage resists: melee/projectile/fall — not magic/fire/etc. */
    static boolean physical(DamageSource source, Entity attacker, ServerPlayer player) {
        // Fall is checked first, so it counts as physical even with no attacker.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return true;
        }
        // These tags return false before the attacker check, so a living attacker does not make
        // them physical.
        if (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.WITCH_RESISTANT_TO)
                || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_LIGHTNING)) {
            return false;
        }
        // Anything else is physical only with a living attacker other than the player, so damage
        // with no attacker is not halved.
        return attacker instanceof LivingEntity && attacker != player;
    }

    @Override
    public boolean saveAdvantage(ServerPlayer player, int ability, String cause) {
        // Ability 0 has advantage while raging, and ability 1 from level 2; other abilities
        // never get it here.
        if (ability == 0 && raging(player)) {
            return true;
        }
        return ability == 1 && Classes.level(player) >= 2; // Danger Sense (DEX)
    }

    @Override
    public int saveMinimum(ServerPlayer player, int ability) {
        // From level 18, ability 0 returns the dnd.str score as the minimum; otherwise it returns
        // 0.
        return ability == 0 && Classes.level(player) >= 18 ? Classes.score(player, "dnd.str") : 0;
    }

    /** Relentless Rage (level 11): when raging and dropping to 0, DC10 CON save (+5/use);
     *  success drops to 20% HP instead. */
    @Override
    public boolean cheatDeath(ServerPlayer player) {
        if (!raging(player) || Classes.level(player) < 11) {
            return false;
        }
        // The DC starts at 10 and rises by 5 before the save resolves, so it climbs even on
        // failure: 10, 15, 20.
        int dc = relentlessDc.getOrDefault(player.getUUID(), 10);
        relentlessDc.put(player.getUUID(), dc + 5);
        if (!Fighter.save(player, 2, dc, "Relentless Rage")) {
            return false;
        }
        // Health becomes 20% of max but at least 2: a max of 20 gives 4, and a max of 8 gives 2
        // rather than 1.6.
        player.setHealth(Math.max(2f, player.getMaxHealth() * 0.2f));
        // This clears every effect, beneficial ones included.
        player.removeAllEffects();
        IxmeLix.runFunction(player, "dnd:class/barbarian/relentless");
        Classes.chat(player, "\u2668 Relentless Rage: you refuse to fall!", 0xFF6A3A);
        return true;
    }

    @Override
    public void longRest(ServerPlayer player) {
        // A long rest resets the Relentless DC and flag 1, which marks that Persistent Rage has
        // been used.
        relentlessDc.remove(player.getUUID());
        Classes.setFlag(player, FLAG_PERSIST_USED, false);
    }

    private static final int FLAG_PRIMAL = 0;
    private static final int FLAG_PERSIST_USED = 1;

    @Override
    public void tick(ServerPlayer player, int phase) {
        int level = Classes.level(player);
        if (raging(player)) {
            // The timer drops by one per tick call, but only while raging.
            int left = Classes.timer(player) - 1;
            Classes.setTimer(player, left);
            // Idleness is how far the timer has fallen since the last exchange. With 1100 recorded
            // and 850 left, 250 > 240 ends rage. A missing entry defaults to left, which gives 0,
            // and level 15+ never idles out.
            boolean idle = level < 15 && lastFight.getOrDefault(player.getUUID(), left) - left > IDLE_TICKS;
            // Running out of time is checked before idleness, which decides the message shown.
            if (left <= 0) {
                endRage(player, "Your rage subsides.");
            } else if (idle) {
                endRage(player, "With no one to fight, your rage fades.");
            } else if (phase % 10 == 0) {
                IxmeLix.runFunction(player, "dnd:class/barbarian/rage_aura");
            }
        }
        // Persistent Rage (level 15): restore rage on initiative if no use since last rest
        if (level >= 15 && phase % 20 == 0 && Fighter.inCombat(player)
                && Classes.res(player, 0) == 0 && !Classes.flag(player, FLAG_PERSIST_USED)) {
            // The check runs every 20th phase, only in combat, with no rage uses left and flag 1
            // unset. Setting the flag first limits it to once until longRest clears it.
            Classes.setFlag(player, FLAG_PERSIST_USED, true);
            Classes.setRes(player, 0, Classes.resMax(player, 0));
            Classes.tell(player, "\u2668 Persistent Rage: your fury returns", 0xFF6A3A);
        }
        // Primal Champion (level 20): +4 STR and CON, maxes 25
        if (level >= 20 && !Classes.flag(player, FLAG_PRIMAL)) {
            // The flag is set before the scores change, so the bonus applies once. Math.max keeps
            // scores above 25: 18 becomes 22, 23 becomes 25, and 27 stays 27.
            Classes.setFlag(player, FLAG_PRIMAL, true);
            for (String key : new String[] { "dnd.str", "dnd.con" }) {
                Classes.set(player, key, Math.max(Classes.score(player, key),
                        Math.min(25, Classes.score(player, key) + 4)));
            }
            // Reruns the level function so the new scores take effect.
            IxmeLix.runFunction(player, "dnd:level/apply");
            Classes.chat(player, "\u265b Primal Champion: +4 Strength and Constitution", 0xFFD86B);
        }
        // idle out-of-combat Relentless DC reset
        if (Classes.timer(player) <= 0 && !raging(player)
                && relentlessDc.containsKey(player.getUUID()) && !Fighter.inCombat(player)) {
            // The DC also resets once the timer is at 0, rage is off and the player is out of
            // combat.
            relentlessDc.remove(player.getUUID());
        }
    }

    @Override
    public void stats(ServerPlayer player, boolean on) {
        // Only the chest slot decides unarmored.
        boolean unarmored = player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        // amount is max(0, mod 1 + mod 2), and the armor bonus is double that: mods of +3 and +2
        // give 10 armor.
        int amount = on ? Math.max(0, Classes.mod(player, 1) + Classes.mod(player, 2)) : 0;
        IxmeLix.modifier(player, Attributes.ARMOR, MOD_UNARMORED, on && unarmored ? 2 * amount : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // From level 5, unless the chest item is heavy armor, base speed gains 30/90, about a
        // third.
        boolean fast = on && Classes.level(player) >= 5 && !Fighter.heavyArmor(player.getItemBySlot(EquipmentSlot.CHEST));
        IxmeLix.modifier(player, Attributes.MOVEMENT_SPEED, MOD_FAST, fast ? (30.0 / 90.0) : 0.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // With on false, every modifier is set to 0.
        IxmeLix.modifier(player, Attributes.KNOCKBACK_RESISTANCE, MOD_RAGE_KB,
                on && raging(player) ? 0.3 : 0.0,
                AttributeModifier.Operation.ADD_VALUE);
        // A RAGING bit left once the player has no class is cleared here; bit 0 of another class is
        // its own.
        if (!on && Classes.state(player, RAGING) && Classes.cls(player) == 0) {
            Classes.setState(player, RAGING, false);
        }
    }
}
