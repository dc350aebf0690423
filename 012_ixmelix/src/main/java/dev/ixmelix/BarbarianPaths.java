/*
 * Barbarian subclass hooks for four paths. The SubKit callbacks (ability, dealt, taken,
 * rerollSave, tick, longRest, stats and the rage start and end hooks) each switch on the subclass
 * name, and the static helpers serve checks made from outside. Timed per-player state lives in
 * static maps keyed by player UUID and holding expiry times read from Classes.now. once-per-rest
 * uses live in Classes flag slots that longRest clears. The static guardians and revivify are
 * called with any hurt or dying entity and look for nearby barbarians themselves, so they work
 * without a SubKit receiver.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.tag.convention.v2.ConventionalBlockTags;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Barbarian subclass features.
 *  Path of the Berserker   (presence, frenzy, retaliation, mindless rage)
 *  Path of the Ancestral Guardian  (protectors, spirit shield, consult)
 *  Path of the Zealot      (divine fury, warrior of the gods, zealous presence, rage of the gods)
 *  Path of Wild Magic      (wild surges, magic awareness, bolstering magic) */
final class BarbarianPaths implements SubKit {

    // Class flag slots used by the subclasses
    private static final int FLAG_PRESENCE = 8, FLAG_ZEALOUS = 9, FLAG_GODS = 10;
    /**
     * Cleared at every rage start and set when Zealot's Focus rerolls a save, so that reroll works
     * once per rage; longRest does not touch it.
     */
    private static final int FLAG_FOCUS = 11;

    /**
     * Records which barbarian marked a creature and the game time the mark lasts until; guardians
     * compares it with the level's game time.
     */
    private record Mark(UUID barbarian, long until) {}

    /** Targets marked by an Ancestral Guardian. */
    private static final Map<UUID, Mark> protectors = new HashMap<>();
    /** Active Wild Surges. */
    private static final Map<UUID, Integer> surge = new HashMap<>();
    /**
     * Zealot Rage of the Gods expiry per player; tick removes the entry and ends flight once it
     * passes or the rage stops.
     */
    private static final Map<UUID, Long> godsUntil = new HashMap<>();
    /**
     * Expiry of Zealous Presence per rallied player; zealousAdvantage reads it, and nothing prunes
     * it except forget.
     */
    private static final Map<UUID, Long> zealous = new HashMap<>();
    /**
     * Read and lazily pruned by bolsterRoll, which drops the entry the first time it is found
     * expired.
     */
    private static final Map<UUID, Long> bolster = new HashMap<>(); // Wild Magic Bolstering Magic on a target

    /**
     * Drops every per-player timer and surge keyed by this id; the shared protectors map is left
     * to the periodic purge in tick.
     */
    static void forget(UUID id) {
        surge.remove(id);
        godsUntil.remove(id);
        zealous.remove(id);
        bolster.remove(id);
    }

    /** Ends Rage of the Gods flight for a player who leaves, so it is not saved with them. */
    static void land(ServerPlayer p) {
        if (godsUntil.remove(p.getUUID()) != null) setFlight(p, false);
    }

    private static int lvl(ServerPlayer p) { return Classes.level(p); }
    private static int pb(ServerPlayer p) { return Classes.prof(p); }
    private static int strDc(ServerPlayer p) { return Classes.dc(p, 0); }

    /**
     * Falls back to the test-player registry only when the server has no such player and
     * TestPlayers is enabled, otherwise null.
     */
    private static ServerPlayer playerById(ServerLevel world, UUID id) {
        var p = world.getServer().getPlayerList().getPlayer(id);
        return p != null ? p : (TestPlayers.ENABLED ? TestPlayers.byUuid(id) : null);
    }

    // ------------------------------------------------------------------ common

    @Override
    public int resMax(ServerPlayer p, String sub, int res, int level) {
        // Only resource 3 has pools here. Example: a Zealot of level 12 fails the 17 test and
        // passes the 12 test, so 6 dice; Wild Magic gets one use per point of proficiency bonus.
        if (res != 3) return 0;
        return switch (sub) {
            case "zealot" -> level >= 17 ? 7 : level >= 12 ? 6 : level >= 6 ? 5 : 4; // Warrior of the Gods dice
            case "ancestral_guardian" -> level >= 10 ? 1 : 0; // Consult the Spirits
            case "wild_magic" -> pb(p); // Bolstering Magic
            default -> 0;
        };
    }

    @Override
    public boolean handlesB(ServerPlayer p, String sub) { return true; }

    /**
     * Returns false only for a class other than 3 or an unmatched subclass. Every other path,
     * including refusals that print a message, returns true so the press counts as handled.
     */
    @Override
    public boolean ability(ServerPlayer p, String sub, int cls) {
        if (cls != 3) return false;
        // Either sneaking test counts, and crouching picks the second feature for the Zealot and
        // Wild Magic paths.
        boolean crouch = p.isShiftKeyDown() || p.isCrouching();
        switch (sub) {
            case "berserker" -> { // Intimidating Presence
                if (lvl(p) < 14) {
                    Classes.tell(p, "Intimidating Presence unlocks at level 14.", 0xAAAAAA); return true;
                }
                // Once per long rest, or spending a Rage afterwards; if neither is possible the
                // message has already been sent.
                if (!onceOrRage(p, FLAG_PRESENCE, "Intimidating Presence")) return true;
                int dc = strDc(p);
                int hit = 0;
                // Six-block inflated box around the player, living foes only; other players are
                // never frightened.
                for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(6),
                        e -> e != p && e.isAlive() && SpellEffects.foe(p, e) && !(e instanceof ServerPlayer))) {
                    if (!Classes.creatureSave(le, 4, dc, "Intimidating Presence")) {
                        SpellEffects.turn(p, le, 1200);
                        hit++;
                    }
                }
                IxmeLix.runFunction(p, "dnd:class/barbarian/presence");
                Classes.tell(p, "\u2668 Intimidating Presence: " + hit + " frightened", 0xFF6A3A);
            }
            case "zealot" -> {
                if (crouch) { // Zealous Presence
                    if (lvl(p) < 10) {
                        Classes.tell(p, "Zealous Presence unlocks at level 10.", 0xAAAAAA); return true;
                    }
                    if (!onceOrRage(p, FLAG_ZEALOUS, "Zealous Presence")) return true;
                    // Lasts 120 ticks, the same length as the Strength effect given below, so
                    // advantage and the buff end together.
                    long until = Classes.now(p) + 120;
                    int n = 0;
                    for (ServerPlayer a : Classes.playersNear(p, 12)) {
                        zealous.put(a.getUUID(), until);
                        a.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 120, 0, false, true, true));
                        n++;
                    }
                    IxmeLix.runFunction(p, "dnd:class/barbarian/zealous");
                    Classes.tell(p, "\u271a Zealous Presence: " + n + " roused to battle", 0xFFE680);
                    return true;
                }
                // Refuses at full health before spending a die, so no die is spent when there is
                // nothing to heal.
                if (p.getHealth() >= p.getMaxHealth()) {
                    Classes.tell(p, "\u271a Warrior of the Gods: you aren't hurt.", 0xAAAAAA); return true;
                }
                // Spends one from resource 3, the pool sized by resMax, and the message after
                // healing reports what remains.
                if (!Classes.spendOrSay(p, 3, 1)) return true;
                int amt = Classes.d(p, 12);
                p.heal(amt);
                SpellEffects.runAs(p, "dnd:class/cleric/spark_heal");
                Classes.tell(p, "\u271a Warrior of the Gods: +" + amt + " ("
                        + Classes.res(p, 3) + " dice left)", 0xFFE680);
            }
            case "ancestral_guardian" -> {
                if (lvl(p) < 10) {
                    Classes.tell(p, "Consult the Spirits unlocks at level 10.", 0xAAAAAA); return true;
                }
                if (!Classes.spendOrSay(p, 3, 1)) return true;
                consult(p);
            }
            case "wild_magic" -> {
                // While raging under the Teleport surge (2), an uncrouched press repeats the blink
                // without spending anything; blink's own cooldown still limits it.
                if (Barbarian.raging(p) && surge.getOrDefault(p.getUUID(), 0) == 2 && !crouch) {
                    blink(p); // the Teleport surge, used again
                    return true;
                }
                // Crouching selects Bolstering Magic. Otherwise the press falls through to Magic
                // Awareness, which also spends from resource 3 and needs no level.
                if (crouch) { // Bolstering Magic
                    if (lvl(p) < 6) {
                        Classes.tell(p, "Bolstering Magic unlocks at level 6.", 0xAAAAAA); return true;
                    }
                    if (!Classes.spendOrSay(p, 3, 1)) return true;
                    bolstering(p);
                    return true;
                }
                if (!Classes.spendOrSay(p, 3, 1)) return true;
                int hit = 0;
                for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(12), e -> e != p && magical(e))) {
                    le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, false));
                    hit++;
                }
                IxmeLix.runFunction(p, "dnd:class/barbarian/awareness");
                Classes.tell(p, "\u273a Magic Awareness: " + hit + " magical presences", 0xC9A0FF);
            }
            default -> { return false; }
        }
        return true;
    }

    /** Once per long rest, or again by spending a Rage. */
    private static boolean onceOrRage(ServerPlayer p, int flag, String name) {
        // The first use only sets the flag; later uses need one unit of resource 0, which the
        // message reports as a Rage.
        if (!Classes.flag(p, flag)) { Classes.setFlag(p, flag, true); return true; }
        if (Classes.spend(p, 0, 1)) {
            Classes.tell(p, name + ": a Rage spent to call on it again", 0xAAAAAA);
            return true;
        }
        Classes.tell(p, "\u2716 " + name + " is used (a long rest, or a Rage, brings it back)",
                0xFF7A7A);
        return false;
    }

    /** Whether a mob is magical enough to see with Magic Awareness. */
    private static boolean magical(LivingEntity e) {
        // A fixed list of mob types counts. Otherwise only players whose class ClassData reports
        // as a caster count.
        EntityType<?> t = e.getType();
        if (t == EntityTypes.WITCH || t == EntityTypes.EVOKER || t == EntityTypes.ILLUSIONER
                || t == EntityTypes.VEX || t == EntityTypes.ALLAY || t == EntityTypes.BLAZE
                || t == EntityTypes.ENDERMAN || t == EntityTypes.SHULKER) return true;
        return e instanceof ServerPlayer sp && ClassData.caster(Classes.cls(sp));
    }

    /** Ancestral Guardian: nearby creatures glow and nearby ores show particles. */
    private static void consult(ServerPlayer p) {
        // Any living creature in a 12-block inflated box glows for 200 ticks, foes and allies
        // alike.
        int creatures = 0;
        for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(12), e -> e != p && e.isAlive())) {
            le.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false, false));
            creatures++;
        }
        int ores = 0;
        if (p.level() instanceof ServerLevel sl) {
            BlockPos c = p.blockPosition();
            // Scans a cube 17 blocks on a side (4913 positions) centred on the player's block.
            // Particles go only to this player, and the scan stops once the count passes 200, so
            // at most 201 ores are shown.
            for (BlockPos bp : BlockPos.betweenClosed(c.offset(-8, -8, -8), c.offset(8, 8, 8))) {
                if (sl.getBlockState(bp).is(ConventionalBlockTags.ORES)) {
                    sl.sendParticles(p, ParticleTypes.WAX_ON, true, true,
                            bp.getX() + 0.5, bp.getY() + 0.5, bp.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0d);
                    if (++ores > 200) break;
                }
            }
        }
        IxmeLix.runFunction(p, "dnd:class/barbarian/consult");
        Classes.tell(p, "\u25c9 Consult the Spirits: " + creatures + " creatures, " + ores
                + " ores nearby", 0xB0C8FF);
    }

    /** Wild Magic: the player looked at (or oneself) regains a spell slot, or adds 1d3 to attacks/saves for 10 min. */
    private static void bolstering(ServerPlayer p) {
        // Targets the player looked at within 6 blocks, or the user when no player is in view.
        ServerPlayer who = Classes.lookTarget(p, 6) instanceof ServerPlayer sp ? sp : p;
        // One d3 roll sets the spell-slot level tried. A caster already at their maximum for that
        // level, or a non-caster, gets the 1d3 buff instead.
        int lv = Classes.d(p, 3);
        if (ClassData.caster(Classes.cls(who)) && Classes.score(who, "dnd.slot" + lv)
                < Classes.score(who, "dnd.max" + lv)) {
            Classes.set(who, "dnd.slot" + lv, Classes.score(who, "dnd.slot" + lv) + 1);
            Classes.tell(p, "\u273a Bolstering Magic: " + who.getName().getString()
                    + " regains a level " + lv + " spell slot", 0xC9A0FF);
        } else {
            // Lasts 12000 ticks, which the message below reports as 10 minutes.
            bolster.put(who.getUUID(), Classes.now(p) + 12000);
            Classes.tell(p, "\u273a Bolstering Magic: " + who.getName().getString()
                    + " adds 1d3 to attacks and saves (10 minutes)", 0xC9A0FF);
        }
        SpellEffects.runAs(who, "dnd:class/barbarian/bolster");
    }

    /** The 1d3 added to a Wild Bolstered target's roll. */
    static int bolsterRoll(ServerPlayer p) {
        // Returns 0 when the player has no buff. An expired buff is removed and also returns 0;
        // otherwise it rolls a fresh d3 on each call.
        Long until = bolster.get(p.getUUID());
        if (until == null) { return 0; }
        if (Classes.now(p) >= until) {
            bolster.remove(p.getUUID());
            return 0;
        }
        return Classes.d(p, 3);
    }

    /** Zealous Presence: the rallied fight at advantage for the buff's duration. */
    static boolean zealousAdvantage(ServerPlayer p) {
        Long until = zealous.get(p.getUUID());
        return until != null && Classes.now(p) < until;
    }

    // ------------------------------------------------------------------ mechanics

    void onRageStart(ServerPlayer p, String sub) {
        // At level 14 two d8s are rolled, and better keeps whichever ranks higher in its fixed
        // order.
        if (sub.equals("wild_magic")) { // Wild Surge, one roll at level 3, two at 14
            int roll = Classes.d(p, 8);
            if (lvl(p) >= 14) roll = better(roll, Classes.d(p, 8));
            wildSurge(p, roll);
        }
        // Once per long rest through FLAG_GODS, even if the rage ends early. Flight lasts 1200
        // ticks, reported as a minute.
        if (sub.equals("zealot") && lvl(p) >= 14 && !Classes.flag(p, FLAG_GODS)) {
            Classes.setFlag(p, FLAG_GODS, true);
            godsUntil.put(p.getUUID(), Classes.now(p) + 1200);
            setFlight(p, true); // Rage of the Gods: a minute off the ground
            IxmeLix.runFunction(p, "dnd:class/barbarian/gods");
            Classes.tell(p, "\u271a Rage of the Gods: a divine warrior for a minute (you fly)",
                    0xFFE680);
        }
        // Clearing this at every rage start re-arms Zealot's Focus, making it once per rage.
        Classes.setFlag(p, FLAG_FOCUS, false);
    }

    void onRageEnd(ServerPlayer p, String sub) {
        // Ends the surge and zeroes the Protective Lights armour bonus, since wildSurge only sets
        // it to 2 for surge 6.
        surge.remove(p.getUUID());
        IxmeLix.modifier(p, Attributes.ARMOR, Identifier.fromNamespaceAndPath(
                "dungeons_and_crafting", "wild_surge_lights"), 0d, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Returns whichever of the two rolls comes first in the ranking. Example: rolls 2 and 4 pass
     * 6, 1, 8, 5 and 3 without a match and stop at 4. Rolls outside 1 to 8 fall back to a.
     */
    private static int better(int a, int b) {
        int[] order = {6, 1, 8, 5, 3, 4, 7, 2}; // a rough benefit ranking of the 8 results
        for (int want : order) {
            if (want == a || want == b) return want;
        }
        return a;
    }

    /**
     * Index 0 is an empty pad so that a roll of 1 to 8 maps directly to its name.
     */
    static final String[] SURGES = {"", "Shadowy Tendrils", "Teleport", "Intangible Spirit",
            "Magic Weapon", "Retribution", "Protective Lights", "Flowers and Vines", "Bolt of Light"};

    /**
     * Stores the surge so that ability, dealt, taken and tick can react to it later, and rewrites
     * the same armour modifier each time, so a new surge other than 6 removes the lights bonus.
     */
    private static void wildSurge(ServerPlayer p, int n) {
        surge.put(p.getUUID(), n);
        IxmeLix.modifier(p, Attributes.ARMOR, Identifier.fromNamespaceAndPath(
                "dungeons_and_crafting", "wild_surge_lights"), n == 6 ? 2.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        IxmeLix.runFunction(p, "dnd:class/barbarian/surge");
        Classes.tell(p, "\u273a Wild Surge: " + SURGES[n], 0xC9A0FF);
        switch (n) {
            case 2 -> blink(p);
            // These two surges hit once now, and tick repeats them every 120 ticks while the rage
            // lasts.
            case 8, 3 -> surgeBolt(p, n); // Intangible Spirit / Bolt of Light, at the nearest foe
            case 1 -> { // tendrils: 1d12 necrotic, and temp HP
                // One d12 is rolled and shared by every foe that fails its save. The barbarian
                // then gets a separate d12 of temporary HP for 1200 ticks.
                int dmg = Classes.d(p, 12);
                for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(6), e -> SpellEffects.foe(p, e))) {
                    if (!Classes.creatureSave(le, 2, strDc(p), "Shadowy Tendrils")) {
                        SpellEffects.spellDamage(p, le, dmg, "necrotic");
                    }
                }
                Classes.tempHp(p, Classes.d(p, 12), 1200);
            }
            default -> {}
        }
    }

    /** Teleport toward where they look, stopping before a wall. */
    private static void blink(ServerPlayer p) {
        // The cooldown of 100 is checked first, so a refused blink neither moves the player nor
        // plays the effect.
        if (!Classes.use(p, "wild.blink", 100)) {
            Classes.tell(p, "\u273a Teleport: once per round", 0xAAAAAA);
            return;
        }
        var eye = p.getEyePosition();
        var look = p.getLookAngle();
        var dest = p.position();
        // Samples 11 points along the gaze from 1 to 6 blocks in half-block steps and stops at the
        // first solid block. The last point with two air blocks below it becomes the target; if
        // none is found, the player stays in place.
        for (double d = 1; d <= 6; d += 0.5) {
            var at = eye.add(look.scale(d));
            var feet = BlockPos.containing(at.x, at.y - 1.5, at.z);
            // Tests the sampled point itself. Stopping here keeps the teleport from passing
            // through walls.
            if (!p.level().getBlockState(BlockPos.containing(at)).isAir()) break; // the wall
            if (p.level().getBlockState(feet).isAir() && p.level().getBlockState(feet.above()).isAir()) {
                dest = new Vec3(at.x, feet.getY(), at.z);
            }
        }
        // The effect runs before and after the move, so it plays at both the start and the
        // destination.
        SpellEffects.runAs(p, "dnd:class/barbarian/blink");
        p.teleportTo(dest.x, dest.y, dest.z);
        SpellEffects.runAs(p, "dnd:class/barbarian/blink");
    }

    /** Intangible Spirit / Bolt of Light: the nearest foe near the player. */
    private static void surgeBolt(ServerPlayer p, int n) {
        LivingEntity best = null;
        // Compared with squared distance, so 37 keeps only foes within about 6 blocks, slightly
        // tighter than the box corners.
        double bestD = 37;
        for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6), e -> SpellEffects.foe(p, e))) {
            double d = le.distanceToSqr(p);
            if (d < bestD) { bestD = d; best = le; }
        }
        if (best == null) return;
        // Intangible Spirit (3) uses save 1 and force damage; Bolt of Light (8) uses save 2 and
        // radiant damage and also blinds. Either way the effect plays on the target, even when it
        // saves.
        if (!Classes.creatureSave(best, n == 3 ? 1 : 2, strDc(p), SURGES[n])) {
            SpellEffects.spellDamage(p, best, Classes.d(p, 6), n == 3 ? "force" : "radiant");
            if (n == 8) {
                best.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0, false, true, true));
            }
        }
        SpellEffects.runAs(best, "dnd:class/barbarian/surge_hit");
    }

    @Override
    public float dealt(ServerPlayer p, String sub, LivingEntity t, DamageSource src, float dmg, boolean hit) {
        // Misses are returned unchanged. Each branch below needs a rage, and all except Wild Magic
        // have a 120-tick use gate.
        if (!hit) return dmg;
        int lv = lvl(p);
        boolean raging = Barbarian.raging(p);
        switch (sub) {
            case "berserker" -> { // Frenzy: rage damage dice, once per round
                if (raging && Classes.state(p, Barbarian.RECKLESS)
                        && Classes.use(p, "berserk.frenzy", 120)) {
                    // Rolls rageDamage(lv) d6s and adds them.
                    int b = Classes.dice(p, Barbarian.rageDamage(lv), 6);
                    dmg += b;
                    Classes.tell(p, "\u2668 Frenzy +" + b, 0xFF6A3A);
                }
            }
            case "ancestral_guardian" -> { // mark the priority target (one per round)
                // Marks the target just hit for 120 ticks. guardians then halves that target's
                // damage to anyone except this barbarian.
                if (raging && Classes.use(p, "ag.protect", 120)) {
                    protectors.put(t.getUUID(), new Mark(p.getUUID(), Classes.now(p) + 120));
                    t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 120, 0, false, false, false));
                    SpellEffects.runAs(t, "dnd:class/barbarian/protector");
                }
            }
            case "zealot" -> {
                if (raging && Classes.use(p, "zealot.fury", 120)) {
                    // d6 plus half the level, rounded down. Example: at level 9, a roll of 3 adds
                    // 3 + 4 = 7.
                    dmg += Classes.d(p, 6) + lv / 2;
                    SpellEffects.runAs(t, "dnd:class/cleric/spark_harm");
                }
            }
            case "wild_magic" -> {
                if (raging && surge.getOrDefault(p.getUUID(), 0) == 4) { // Magic Weapon
                    dmg += Classes.d(p, 4);
                }
            }
            default -> {}
        }
        return dmg;
    }

    @Override
    public float taken(ServerPlayer p, String sub, DamageSource src, float dmg, Entity attacker) {
        boolean raging = Barbarian.raging(p);
        // Any living attacker other than the player counts here; Retaliation adds its own
        // 2.5-block range check.
        boolean melee = attacker instanceof LivingEntity && attacker != p;
        switch (sub) {
            case "berserker" -> { // Retaliation: a melee hit returned in kind
                if (lvl(p) >= 10 && melee && attacker.distanceTo(p) <= 2.5
                        && Classes.use(p, "berserk.retaliate", 120)
                        && p.level() instanceof ServerLevel sl) {
                    // Strikes back as a player attack for the barbarian's current attack-damage
                    // attribute, whatever the size of the incoming hit.
                    float back = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    attacker.hurtServer(sl, p.damageSources().playerAttack(p), back);
                    Classes.tell(p, "\u2668 Retaliation", 0xFF6A3A);
                }
            }
            case "zealot" -> {
                if (inGodsForm(p)) {
                    String id = src.getMsgId();
                    // Three damage ids, plus any source tagged as one witches resist, are halved
                    // during Rage of the Gods.
                    if (id.equals("dnd.necrotic") || id.equals("dnd.psychic") || id.equals("dnd.radiant")
                            || src.is(DamageTypeTags.WITCH_RESISTANT_TO)) {
                        dmg *= 0.5f; // Rage of the Gods: resistant to these
                    }
                }
            }
            case "wild_magic" -> {
                int n = surge.getOrDefault(p.getUUID(), 0);
                if (raging && n == 5 && melee) { // Retribution: 1d6 force back
                    SpellEffects.spellDamage(p, (LivingEntity) attacker, Classes.d(p, 6), "force");
                }
                // At level 10, any damage above zero while raging can trigger a new surge, at most
                // once per 120 ticks. The surge replaces the current one.
                if (raging && lvl(p) >= 10 && dmg > 0 && Classes.use(p, "wild.backlash", 120)) {
                    int roll = Classes.d(p, 8);
                    if (lvl(p) >= 14) roll = better(roll, Classes.d(p, 8));
                    wildSurge(p, roll); // surges when something angers the barbarian
                }
            }
            default -> {}
        }
        return dmg;
    }

    @Override
    public boolean rerollSave(ServerPlayer p, String sub, int ability) {
        // Level 6 or higher, raging, and the flag unset; setting it allows only one reroll per
        // rage.
        if (sub.equals("zealot") && lvl(p) >= 6 && Barbarian.raging(p)
                && !Classes.flag(p, FLAG_FOCUS)) {
            Classes.setFlag(p, FLAG_FOCUS, true); // Zealot's Focus: reroll a failed save, once
            return true;
        }
        return false;
    }

    @Override
    public boolean fearless(ServerPlayer p, String sub) {
        // Berserker at 6: immune to fear while raging
        return sub.equals("berserker") && lvl(p) >= 6 && Barbarian.raging(p);
    }

    @Override
    public void longRest(ServerPlayer p, String sub) {
        // Re-arms the three once-per-rest features; FLAG_FOCUS is handled per rage instead.
        for (int f : new int[]{FLAG_PRESENCE, FLAG_ZEALOUS, FLAG_GODS}) {
            Classes.setFlag(p, f, false);
        }
    }

    @Override
    public void tick(ServerPlayer p, String sub, int age) {
        UUID id = p.getUUID();
        // Every 10 ticks while fearless, Darkness is removed.
        if (sub.equals("berserker") && fearless(p, sub) && age % 10 == 0) {
            p.removeEffect(MobEffects.DARKNESS); // frightened-of-one proxy: shrugged off
        }
        if (sub.equals("zealot")) {
            Long until = godsUntil.get(id);
            // Removes the entry before ending flight, so setFlight runs once per form.
            if (until != null && (Classes.now(p) >= until || !Barbarian.raging(p))) {
                godsUntil.remove(id);
                setFlight(p, false);
            }
        }
        // The aura work runs every 20 ticks while raging. The 30-tick effects below are refreshed
        // before they expire, so they stay on without gaps.
        if (sub.equals("wild_magic") && Barbarian.raging(p) && age % 20 == 0) {
            int n = surge.getOrDefault(id, 0);
            // 120 is a multiple of 20, so this inner check is reached every sixth pass.
            if ((n == 3 || n == 8) && age % 120 == 0) surgeBolt(p, n); // repeat every 6s
            if (n == 6) { // Protective Lights: the nearest take a little less harm
                for (ServerPlayer a : Classes.playersNear(p, 2)) {
                    // Protective Lights helps only other players within 2 blocks; the bearer's own
                    // benefit is the armour modifier.
                    if (a == p) continue;
                    a.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 30, 0, false, false, true));
                }
            }
            if (n == 7) { // Flowers and Vines: difficult terrain around you
                for (LivingEntity le : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(3), e -> SpellEffects.foe(p, e))) {
                    le.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0, false, true, true));
                }
            }
            IxmeLix.runFunction(p, "dnd:class/barbarian/surge_aura");
        }
        // Shared across all players: marks are kept 200 ticks past expiry, then purged by
        // whichever player's tick reaches a multiple of 40.
        if (age % 40 == 0) protectors.values().removeIf(m -> Classes.now(p) >= m.until() + 200);
    }

    // ------------------------------------------------------------------ queries

    static int surge(ServerPlayer p) { return surge.getOrDefault(p.getUUID(), 0); }

    /**
     * Only time is checked here. The rage-end cleanup happens in tick, which lets taken and
     * revivify depend on this test alone.
     */
    static boolean inGodsForm(ServerPlayer p) {
        Long until = godsUntil.get(p.getUUID());
        return until != null && Classes.now(p) < until;
    }

    private static void setFlight(ServerPlayer p, boolean on) {
        // Creative and spectator players keep their own flight settings untouched.
        if (p.isCreative() || p.isSpectator()) return;
        // Changes only on a real state switch. Turning flight off also stops active flying and
        // gives 200 ticks of Slow Falling so the player drifts down, and onUpdateAbilities pushes
        // the change to the client.
        if (p.getAbilities().mayfly != on) {
            p.getAbilities().mayfly = on;
            if (!on) {
                p.getAbilities().flying = false;
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 200, 0, false, true, true));
            }
            p.onUpdateAbilities();
        }
    }

    // ------------------------------------------------------------------ Guardian reactions

    /** Ancestral Guardian reactions on incoming damage: a marked attacker deals half,
     *  and a spirit shields an ally. Returns the reduced damage. */
    static float guardians(LivingEntity hurt, DamageSource src, float dmg) {
        // Protector: the mark's damage to anyone but the guardian is halved
        Entity attacker = src.getEntity();
        // The map is skipped when empty. The expiry is compared with the hurt entity's level game
        // time.
        if (attacker != null && !protectors.isEmpty()) {
            Mark m = protectors.get(attacker.getUUID());
            if (m != null && hurt.level() instanceof ServerLevel sl && sl.getGameTime() < m.until()
                    && !hurt.getUUID().equals(m.barbarian())) {
                dmg *= 0.5f;
            }
        }
        // Spirit Shield: an ally near a raging Ancestral Guardian takes less, once per round
        if (hurt instanceof ServerPlayer victim && attacker instanceof LivingEntity le && le != hurt) {
            // Only the first guard within 6 blocks that is raging, Ancestral Guardian, level 6 or
            // higher and off its 120-tick cooldown shields; the break stops at one.
            for (ServerPlayer guard : Classes.playersNear(victim, 6)) {
                if (guard == victim || !Barbarian.raging(guard)
                        || !SubclassFeatures.is(guard, 3, "ancestral_guardian") || Classes.level(guard) < 6
                        || !Classes.use(guard, "ag.shield", 120)) continue;
                int lv = Classes.level(guard);
                // 2d6, 3d6 from level 10, 4d6 from level 14. Example: level 10 rolls 9 against a
                // 5-damage hit, so cut is 5 and the damage becomes 0.
                int reduce = Classes.dice(guard, lv >= 14 ? 4 : lv >= 10 ? 3 : 2, 6);
                float cut = Math.min(dmg, reduce);
                dmg -= cut;
                SpellEffects.runAs(victim, "dnd:class/barbarian/shield");
                Classes.tell(guard, "\u25c9 Spirit Shield: " + victim.getName().getString()
                        + " takes " + Math.round(cut) + " less", 0xB0C8FF);
                // At level 14, the amount actually prevented is dealt back to the attacker as
                // force damage.
                if (lv >= 14 && cut > 0) {
                    SpellEffects.spellDamage(guard, le, cut, "force");
                }
                break;
            }
        }
        return dmg;
    }

    /** Rage of the Gods: a nearby Zealot spends a Rage to bring a fallen ally back up. */
    static boolean revivify(ServerPlayer dying) {
        // The first nearby Zealot in Rage of the Gods who can spend a Rage revives the player.
        // Health is set to that Zealot's level, and true tells the caller the fall was stopped.
        for (ServerPlayer p : Classes.playersNear(dying, 6)) {
            if (p == dying || !inGodsForm(p) || !Classes.spend(p, 0, 1)) continue;
            dying.setHealth(Classes.level(p)); // level points back
            SpellEffects.runAs(dying, "dnd:class/cleric/intervention");
            Classes.chat(dying, "\u271a " + p.getName().getString()
                    + "'s Rage of the Gods pulls you back up", 0xFFE680);
            return true;
        }
        return false;
    }

    @Override
    public void stats(ServerPlayer p, String sub, boolean applied) {
        // Removes the Protective Lights armour whenever a stats pass comes with applied false,
        // alongside the same reset in onRageEnd.
        if (!applied) { // drop the surge lights when the kit's stats are off
            IxmeLix.modifier(p, Attributes.ARMOR, Identifier.fromNamespaceAndPath(
                    "dungeons_and_crafting", "wild_surge_lights"), 0d, AttributeModifier.Operation.ADD_VALUE);
        }
    }
}
