/*
 * Implements two wizard sub-kits behind the SubKit hooks. ability() starts or stops Bladesong and
 * fires Jack of All Trades' Borrowed Talent. The song state and timer it stores through Classes
 * are read back by singing(), which gates the damage, damage-taken, save and attribute hooks.
 * tick() counts the song timer down and ends it once a chestplate or shield appears, and it grants
 * one-time level rewards guarded by flags. stats() reapplies every attribute modifier from the
 * same state, passing zero when inactive so that each modifier switches off.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

// Wizard sub-kits: Bladesinger (Bladesong) and Jack of All Trades.
final class WizardTraditions implements SubKit {
    /**
     * Flag indexes for the one-time Polymath and Master of None rewards; once a flag is set, tick
     * never grants that reward again.
     */
    private static final int FLAG_POLYMATH = 8;
    private static final int FLAG_MASTER = 9;
    /**
     * Index of the Bladesong on/off state in Classes.state/setState.
     */
    private static final int SONG = 0;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    private static final Identifier MOD_ARMOR = id("bladesong_armor");
    private static final Identifier MOD_SPEED = id("bladesong_speed");
    private static final Identifier MOD_EXTRA = id("bladesinger_extra_attack");
    private static final Identifier MOD_DISENGAGE = id("borrowed_disengage");
    /**
     * Remaining Disengage ticks per player UUID. tick() drops an entry when it would reach zero,
     * and stats() only checks whether an entry is present.
     */
    private static final Map<UUID, Integer> disengage = new HashMap<>();

    /**
     * Drops any pending Disengage countdown for this UUID so that stats() stops granting the
     * knockback resistance.
     */
    static void forget(UUID uuid) {
        disengage.remove(uuid);
    }

    /**
     * All three checks are required: the bladesinger subclass, the SONG state flag and a positive
     * timer, so a stale state flag with a zero timer does not count as singing.
     */
    static boolean singing(ServerPlayer player) {
        return SubclassFeatures.is(player, 1, "bladesinger")
                && Classes.state(player, SONG) && Classes.timer(player) > 0;
    }

    /**
     * Floored at 1, so a Classes.mod(player, 3) of 0 or -1 still gives a bonus of 1.
     */
    private static int intMod(ServerPlayer player) {
        return Math.max(1, Classes.mod(player, 3));
    }

    /**
     * Only the chest slot and the offhand are checked; a helmet, leggings or boots do not block
     * the song.
     */
    private static boolean unarmored(ServerPlayer player) {
        return player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !Fighter.isShield(player.getOffhandItem());
    }

    @Override
    public int resMax(ServerPlayer player, String subclass, int resource, int level) {
        // Only resource 3 of a bladesinger has a maximum, equal to the proficiency bonus; every
        // other combination gets 0.
        return resource == 3 && subclass.equals("bladesinger") ? Classes.prof(player) : 0;
    }

    @Override
    public boolean handlesB(ServerPlayer player, String subclass) {
        return true;
    }

    @Override
    public boolean ability(ServerPlayer player, String subclass, int slot) {
        // Any slot value other than 3 does nothing and returns false.
        if (slot != 3) {
            return false;
        }
        switch (subclass) {
            // Bladesong: toggles on for one minute at the cost of one resource point
            case "bladesinger" -> {
                // Pressing again while singing ends the song early; the spent point is not given
                // back.
                if (singing(player)) {
                    Classes.setState(player, SONG, false);
                    Classes.setTimer(player, 0);
                    Classes.tell(player, "\u2726 Your Bladesong ends.", 0xAAAAAA);
                    return true;
                }
                if (!unarmored(player)) {
                    Classes.tell(player, "Bladesong: no chestplate or shield.", 0xAAAAAA);
                    return true; // consumes the press attempt, not the slot
                }
                // Spends one point of resource 3. On failure it still returns true, so the press
                // counts as handled.
                if (!Classes.spendOrSay(player, 3, 1)) {
                    return true;
                }
                Classes.setState(player, SONG, true);
                // 20 * 60 = 1200 ticks, which is one minute at 20 ticks per second; tick() takes
                // one off per call.
                Classes.setTimer(player, 20 * 60);
                IxmeLix.runFunction(player, "dnd:class/wizard/bladesong");
                Classes.tell(player, "\u2726 Bladesong: +" + intMod(player)
                        + " AC, faster, focused (1 minute)", 0xC77DFF);
                return true;
            }
            // Jack of All Trades: Cunning Action at level 6 -
            // Dash = Speed II 3s, Disengage = knockback resist
            case "jack_of_all_trades" -> {
                if (Classes.level(player) < 6) {
                    Classes.tell(player, "Borrowed Talent unlocks at level 6.", 0xAAAAAA);
                    return true;
                }
                // Classes.use with the "joat.cunning" key and 120 decides whether the talent is
                // available. When it refuses, no effect is applied.
                if (!Classes.use(player, "joat.cunning", 120)) {
                    Classes.tell(player, "Borrowed Talent: once per round.", 0xAAAAAA);
                    return true;
                }
                // Speed with amplifier 1 (Speed II) for 60 ticks, with no ambient flag, no
                // particles and a visible icon.
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 1, false, false, true));
                // 60 ticks matches the Speed duration, so the knockback resistance set in stats()
                // lasts as long as the Dash.
                disengage.put(player.getUUID(), 60);
                IxmeLix.runFunction(player, "dnd:class/rogue/dash");
                Classes.tell(player, "\u2726 Borrowed Talent: Dash and Disengage (3 s)", 0xC77DFF);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * True only for the subclass id of "jack_of_all_trades" under class 1.
     */
    static boolean anyList(int sub) {
        return sub == ClassData.subId(1, "jack_of_all_trades");
    }

    @Override
    public float dealt(ServerPlayer player, String subclass, LivingEntity target,
            DamageSource source, float amount, boolean direct) {
        // Direct hits only, from level 14 while singing. For example, 8 damage with intMod 3
        // becomes 11.
        if (direct && Classes.level(player) >= 14 && singing(player)) {
            amount += intMod(player);
        }
        return amount;
    }

    @Override
    public float taken(ServerPlayer player, String subclass, DamageSource source,
            float amount, Entity attacker) {
        // Song of Defense: the lowest available spell slot absorbs 5 damage per slot level
        if (subclass.equals("bladesinger") && Classes.level(player) >= 10
                && singing(player) && amount >= 6) {
            // Scans slot levels upward, so the lowest level that has a slot is consumed. For
            // example, 12 damage with no level 1 slots and one level 2 slot uses that slot,
            // absorbs 10 and returns 2.
            for (int level = 1; level <= 9; level++) {
                int have = Classes.score(player, "dnd.slot" + level);
                if (have > 0) {
                    Classes.set(player, "dnd.slot" + level, have - 1);
                    Classes.tell(player, "\u2726 Song of Defense: a level " + level
                            + " slot turns " + Math.min(amount, 5 * level) + " damage aside",
                            0xC77DFF);
                    // Clamped at 0, so a level 3 slot against 7 damage leaves 0 rather than -8.
                    return Math.max(0, amount - 5 * level);
                }
            }
        }
        return amount;
    }

    @Override
    public int saveBonus(ServerPlayer player, String subclass, int ability) {
        // Bladesong: +INT to this save while singing
        if (subclass.equals("bladesinger") && ability == 2 && singing(player)) {
            return intMod(player);
        }
        // Jack of All Trades: half proficiency to non-proficient saves
        if (subclass.equals("jack_of_all_trades")) {
            // The two save bitmasks are OR-ed, so proficiency from either source counts.
            // Non-proficient saves get prof / 2 with integer division, so a proficiency of 3 gives
            // 1.
            boolean proficientSave = Sheet.saveProficient(1,
                    Classes.score(player, "dnd.resil") | Classes.extraSaves(player), ability);
            return proficientSave ? 0 : Classes.prof(player) / 2;
        }
        return 0;
    }

    @Override
    public int state(ServerPlayer player, String subclass) {
        return singing(player) ? 1 : 0;
    }

    @Override
    public void tick(ServerPlayer player, String subclass, int ticks) {
        // level is the character level from Classes; the ticks parameter is used only for the
        // aura timing below.
        int level = Classes.level(player);
        if (subclass.equals("bladesinger") && Classes.state(player, SONG)) {
            // Decrements before checking, so a timer of 1 ends the song on this tick.
            int timer = Classes.timer(player) - 1;
            Classes.setTimer(player, timer);
            if (timer <= 0 || !unarmored(player)) {
                Classes.setState(player, SONG, false);
                Classes.setTimer(player, 0);
                Classes.tell(player, "\u2726 Your Bladesong ends.", 0xAAAAAA);
            } else if (ticks % 10 == 0) {
                IxmeLix.runFunction(player, "dnd:class/wizard/bladesong_aura");
            }
        }
        // Borrowed Talent's Disengage counts down each tick
        disengage.computeIfPresent(player.getUUID(), (u, t) -> t > 1 ? t - 1 : null);
        // Jack of All Trades: Polymath and Master of None
        if (subclass.equals("jack_of_all_trades")) {
            // At level 10, adds one point to dnd.asi a single time, guarded by FLAG_POLYMATH.
            if (level >= 10 && !Classes.flag(player, FLAG_POLYMATH)) {
                Classes.setFlag(player, FLAG_POLYMATH, true);
                Classes.set(player, "dnd.asi", Classes.score(player, "dnd.asi") + 1);
                Classes.chat(player, "\u2726 Polymath: one more Ability Score Improvement"
                        + " or feat (Level Up page)", 0xC77DFF);
            }
            if (level >= 14 && !Classes.flag(player, FLAG_MASTER)) {
                Classes.setFlag(player, FLAG_MASTER, true);
                // Each ability rises by 1 but not past 22, and the outer max never lowers a higher
                // score: 20 becomes 21, 22 stays 22 and 24 stays 24.
                for (String key : Sheet.ABILITY_OBJ) {
                    Classes.set(player, key, Math.max(Classes.score(player, key),
                            Math.min(22, Classes.score(player, key) + 1)));
                }
                // Runs after every score has been written, so the function sees the raised
                // abilities.
                IxmeLix.runFunction(player, "dnd:level/apply");
                Classes.chat(player, "\u2726 Master of None: +1 to every ability", 0xC77DFF);
            }
        }
    }

    @Override
    public void stats(ServerPlayer player, String subclass, boolean holdsActive) {
        // The song bonuses also need holdsActive; otherwise every modifier below is set to 0.
        boolean song = holdsActive && singing(player);
        // Armor is 2 × intMod while singing; for example, intMod 3 adds 6 armor.
        IxmeLix.modifier(player, Attributes.ARMOR, MOD_ARMOR,
                song ? 2 * intMod(player) : 0, AttributeModifier.Operation.ADD_VALUE);
        // Adds a third of base movement speed while singing.
        IxmeLix.modifier(player, Attributes.MOVEMENT_SPEED, MOD_SPEED,
                song ? 1.0 / 3.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Independent of the song: a bladesinger at level 6 or above gets +50% base attack speed
        // whenever holdsActive is true.
        boolean extra = holdsActive && subclass.equals("bladesinger") && Classes.level(player) >= 6;
        IxmeLix.modifier(player, Attributes.ATTACK_SPEED, MOD_EXTRA,
                extra ? 0.5 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Full knockback resistance (1) for as long as a disengage entry exists for this player.
        IxmeLix.modifier(player, Attributes.KNOCKBACK_RESISTANCE, MOD_DISENGAGE,
                holdsActive && disengage.containsKey(player.getUUID()) ? 1 : 0,
                AttributeModifier.Operation.ADD_VALUE);
    }
}
