/*
 * Implements the Bard class kit. Inspiration dies sit in the static held map under the holder's
 * UUID, each with its size, expiry tick and granting Bard. spend removes the die and parks it in
 * lastSpent, and afterSave or afterAttack must follow so the granting Bard's college can react.
 * Countercharm stores an expiry per Bard, which countercharmed reads and tick prunes. The fighting
 * map remembers each player's last combat status, so tick can detect the moment combat starts for
 * Superior Inspiration.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** The Bard: Bardic Inspiration (d6→d12, back on a short rest from level 5), Jack of All
 *  Trades, Countercharm, Superior Inspiration, and college hooks after a die is spent. */
final class Bard implements ClassKit {
    /** one Inspiration die on one player: the die, its expiry tick, and who granted it */
    private record Die(int sides, long expires, UUID from) {}

    /**
     * Holds at most one die per holder; a later give overwrites it.
     */
    private static final Map<UUID, Die> held = new HashMap<>();

    /** Countercharm: (player) → expiry tick */
    private static final Map<UUID, Long> countercharm =
            new HashMap<>();

    /**
     * Each player's inCombat result from the previous 20-phase check.
     */
    private static final Map<UUID, Boolean> fighting =
            new HashMap<>();

    static void forget(UUID id) {
        // Only the player's own UUID is removed, so dies this player granted stay in held under
        // their holders.
        held.remove(id);
        countercharm.remove(id);
        fighting.remove(id);
        lastSpent.remove(id);
    }

    /** the die size for a Bard level */
    static int die(int level) {
        // d6 at levels 1–4, d8 from level 5, d10 from level 10 and d12 from level 15.
        return level >= 15 ? 12 : level >= 10 ? 10 : level >= 5 ? 8 : 6;
    }

    @Override
    public int resMax(ServerPlayer player, int kind, int level, int sub) {
        // The use count is Classes.mod(player, 5), with at least 1, so a modifier of 0 or −1 still
        // gives one use.
        if (kind == 0) return Math.max(1, Classes.mod(player, 5));
        return SubclassFeatures.resMax(player, 9, kind, level, sub);
    }

    @Override
    public void ability(ServerPlayer player, int code) {
        int level = Classes.level(player);
        if (code == 1) { // Bardic Inspiration — grant to your look target / nearest ally
            ServerPlayer target = target(player);
            // A live die on the target refuses before anything is spent; an expired die does not
            // block and is overwritten by give.
            if (held.containsKey(target.getUUID())
                    && Classes.now(target) < held.get(target.getUUID()).expires()) {
                Classes.tell(player, "♪ " + target.getName().getString()
                        + " already holds an Inspiration die.", 0xAAAAAA);
                return;
            }
            if (!Classes.spendOrSay(player, 0, 1)) return;
            give(player, target, die(level));
        } else if (code == 2) { // Countercharm — 1 min, 30 ft
            if (level < 7) { Classes.tell(player, "Countercharm unlocks at level 7.", 0xAAAAAA); return; }
            // A false result from Classes.use is reported as Countercharm already playing; the
            // stored expiry is 1200 ticks, one minute at 20 ticks per second.
            if (!Classes.use(player, "bard.countercharm", 1200)) {
                Classes.tell(player, "Countercharm is already playing.", 0xAAAAAA);
                return;
            }
            countercharm.put(player.getUUID(), Classes.now(player) + 1200L);
            IxmeLix.runFunction(player, "dnd:class/bard/countercharm");
            Classes.tell(player, "♪ Countercharm: you and players within 30 ft have advantage"
                    + " on WIS and CHA saves (1 minute)", 0xE07FD9);
        } else {
            SubclassFeatures.ability(player, 9, code);
        }
    }

    /** the player your crosshair is on, else the nearest ally within 12 blocks, else self */
    private static ServerPlayer target(ServerPlayer player) {
        // A looked-at player within 12 blocks wins before any distance search.
        if (Classes.lookTarget(player, 12.0) instanceof ServerPlayer looked && looked != player) {
            return looked;
        }
        ServerPlayer best = null;
        // 144 is 12 squared, matching distanceToSqr, so only players strictly closer than 12
        // blocks qualify. On a tie, the first one found stays.
        double bestDist = 144.0;
        for (ServerPlayer candidate : Classes.playersNear(player, 12.0)) {
            if (candidate == player) continue;
            double dist = candidate.distanceToSqr(player);
            if (dist < bestDist) {
                bestDist = dist;
                best = candidate;
            }
        }
        // With no one else nearby, the Bard inspires themself.
        return best != null ? best : player;
    }

    /** grant + announce a die */
    static void give(ServerPlayer from, ServerPlayer target, int sides) {
        // The expiry is 72000 ticks after the target's current tick, one hour at 20 ticks per
        // second.
        held.put(target.getUUID(), new Die(sides, Classes.now(target) + 72000L, from.getUUID()));
        SpellEffects.runAs(target, "dnd:class/bard/inspire");
        Classes.tell(from, "♪ Bardic Inspiration: "
                + (target == from ? "you hold" : target.getName().getString() + " holds")
                + " a d" + sides, 0xE07FD9);
        if (target != from) {
            Classes.tell(target, "♪ " + from.getName().getString()
                    + " inspires you: a d" + sides + " for your next failed save or attack", 0xE07FD9);
        }
    }

    /** the last Inspiration die a player spent, so the granting Bard's college can react
     *  after the save or attack */
    private static final Map<UUID, Die> lastSpent =
            new HashMap<>();

    /** Spend the player's Inspiration die: returns the rolled die, or 0 if none held
     *  (or expired). */
    static int spend(ServerPlayer player, String skill) {
        // The die is removed before the expiry check, so an expired die is discarded and returns 0
        // without reaching lastSpent.
        Die die = held.remove(player.getUUID());
        if (die == null || Classes.now(player) >= die.expires()) return 0;
        // Stored before rolling so afterSave or afterAttack can find the granting Bard.
        lastSpent.put(player.getUUID(), die);
        int roll = Classes.d(player, die.sides());
        Classes.tell(player, "♪ Bardic Inspiration on " + skill + ": +" + roll, 0xF0A0EA);
        return roll;
    }

    /** the granting Bard, if online (else a test player when those are enabled) */
    private static ServerPlayer bardOf(ServerPlayer player, Die die) {
        ServerPlayer from = player.level().getServer().getPlayerList().getPlayer(die.from());
        // Returns null when the Bard is offline and test players are off, which makes the
        // after-hooks do nothing.
        return from == null && TestPlayers.ENABLED ? TestPlayers.byUuid(die.from()) : from;
    }

    /** after a save used the die: Creation motes, Eloquence keeps the die on failure
     *  (level 6) and spreads it on success (level 14) */
    static void afterSave(ServerPlayer player, int cat, boolean success) {
        // Removing lastSpent means each spent die triggers at most one after-hook.
        Die die = lastSpent.remove(player.getUUID());
        ServerPlayer from = die == null ? null : bardOf(player, die);
        if (from == null) return;
        if (SubclassFeatures.is(from, 9, "creation")) {
            BardColleges.moteSave(player, cat, from);
        }
        if (SubclassFeatures.is(from, 9, "eloquence")) {
            // Eloquence at level 6 puts the same die back with its original expiry after a failed
            // save.
            if (!success && Classes.level(from) >= 6) {
                held.put(player.getUUID(), die);
                Classes.tell(player, "♪ Unfailing Inspiration: you keep the die", 0xF0A0EA);
            }
            if (success && Classes.level(from) >= 14) {
                BardColleges.infect(player, from);
            }
        }
    }

    /** after an attack used the die: Creation motes */
    static void afterAttack(ServerPlayer player, LivingEntity victim, int type) {
        // Only the Creation college reacts to attacks.
        Die die = lastSpent.remove(player.getUUID());
        ServerPlayer from = die == null ? null : bardOf(player, die);
        if (from != null && SubclassFeatures.is(from, 9, "creation")) {
            BardColleges.moteAttack(player, victim, type);
        }
    }

    /** true if the player currently holds a live Inspiration die */
    static boolean holds(ServerPlayer player) {
        // Reads without removing, so an expired die stays in held until spend or give replaces it.
        Die die = held.get(player.getUUID());
        return die != null && Classes.now(player) < die.expires();
    }

    /** true if any Bard's Countercharm covers this player (the source, or within 30 ft) */
    static boolean countercharmed(ServerPlayer player) {
        for (Map.Entry<UUID, Long> entry : countercharm.entrySet()) {
            // Expired entries are skipped here; tick removes them when their own Bard ticks.
            if (Classes.now(player) >= entry.getValue()) continue;
            ServerPlayer bard = player.level().getServer().getPlayerList().getPlayer(entry.getKey());
            if (bard == null && TestPlayers.ENABLED) bard = TestPlayers.byUuid(entry.getKey());
            // The Bard must be in the same level and be either the player or within 6 blocks.
            if (bard != null && bard.level() == player.level()
                    && (bard == player || bard.distanceTo(player) <= 6.0f)) {
                return true;
            }
        }
        return false;
    }

    /** Jack of All Trades (level 2): half proficiency on non-proficient saves */
    @Override
    public int saveBonus(ServerPlayer player, int cat) {
        if (Classes.level(player) < 2) return 0;
        // The player's dnd.resil bits are OR'd with extra saves, and any proficient category
        // returns 0.
        if (Sheet.saveProficient(9, Classes.score(player, "dnd.resil") | Classes.extraSaves(player), cat)) {
            return 0;
        }
        // Half proficiency rounds down: proficiency 3 gives 1.
        return Classes.prof(player) / 2;
    }

    @Override
    public boolean shortRestPending(ServerPlayer player) {
        // Matches the shortRest condition: level 5 or higher and below the maximum.
        return Classes.level(player) >= 5 && Classes.res(player, 0) < Classes.resMax(player, 0);
    }

    @Override
    public String shortRest(ServerPlayer player) {
        if (Classes.level(player) >= 5 && Classes.res(player, 0) < Classes.resMax(player, 0)) {
            Classes.setRes(player, 0, Classes.resMax(player, 0));
            return "Bardic Inspiration";
        }
        // An empty string means nothing was restored.
        return "";
    }

    @Override public float dealt(ServerPlayer player, LivingEntity entity, DamageSource source,
                                 float amount, boolean melee) {
        // Bards leave dealt damage unchanged.
        return amount;
    }

    @Override
    public void tick(ServerPlayer player, int phase) {
        // All of tick runs only on every 20th phase, so the 40-phase aura check also passes
        // through here.
        if (phase % 20 != 0) return;
        boolean combat = Fighter.inCombat(player);
        boolean was = fighting.getOrDefault(player.getUUID(), false);
        fighting.put(player.getUUID(), combat);
        // Superior Inspiration (level 18): entering combat with fewer than two uses restores up to two
        if (combat && !was && Classes.level(player) >= 18 && Classes.res(player, 0) < 2) {
            Classes.setRes(player, 0, Math.min(2, Classes.resMax(player, 0)));
            Classes.tell(player, "♪ Superior Inspiration", 0xE07FD9);
        }
        Long ward = countercharm.get(player.getUUID());
        if (ward != null && Classes.now(player) < ward && phase % 40 == 0) {
            IxmeLix.runFunction(player, "dnd:class/bard/countercharm_aura");
        }
        // Only the ticking Bard's own expired entry is removed.
        if (ward != null && Classes.now(player) >= ward) {
            countercharm.remove(player.getUUID());
        }
    }
}
