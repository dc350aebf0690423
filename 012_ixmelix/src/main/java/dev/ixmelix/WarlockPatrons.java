/*
 * Implements the warlock patron subclasses as a SubKit: active abilities, adjustments to damage
 * dealt and taken, a per-tick hook, rest resets and a death hook. Timed states live in static maps
 * keyed by UUID (or by Mob for thralls), so they are shared across every player on the server.
 * Each entry holds an expiry compared against Classes.now. ability writes these maps, dealt and
 * taken read them on each hit, and tick both acts on and prunes wards and thralls. Once-per-rest
 * features use flag indices 8 to 12, set on use and cleared by longRest or shortRest.
 */
package dev.ixmelix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;

// Warlock patron mechanics: Hexblade, Ward Pact, Great Old One, Undying.
final class WarlockPatrons implements SubKit {
    // Hexblade: current curse target per warlock
    private record Curse(UUID target, long until) {}
    /**
     * One curse per warlock: keyed by the warlock's UUID, so a new curse replaces the old target
     * rather than adding a second.
     */
    private static final Map<UUID, Curse> curses = new HashMap<>();

    // Great Old One: Create Thrall tracking (mob → warlock + expiry)
    private record Thrall(UUID warlock, long until) {}
    /**
     * Keyed by the live Mob object rather than a UUID, so tick can steer the mob directly; entries
     * leave only in tick, once the mob is removed, dead or past its expiry.
     */
    private static final Map<Mob, Thrall> thralls = new HashMap<>();

    // Great Old One: Clairvoyant Combatant targets (target → warlock + expiry)
    private record Seen(UUID warlock, long until) {}
    /**
     * Keyed by the target's UUID, so a creature can be seen by one warlock at a time; a later
     * warlock's success overwrites the earlier entry.
     */
    private static final Map<UUID, Seen> seen = new HashMap<>();

    // Undying: undead each warlock has attacked (these keep their aggro)
    private static final Map<UUID, Set<UUID>> provoked = new HashMap<>();

    // Flag indices for the once-per-rest patron features
    private static final int FLAG_SPECTER = 8, FLAG_CLOAK = 9, FLAG_WARD = 10,
                             FLAG_SEER = 11, FLAG_LIFE = 12;

    /**
     * Drops the entries keyed by this player's UUID in the curse, ward and provoked maps, and the
     * player's thralls.
     */
    static void forget(UUID id) {
        curses.remove(id); wards.remove(id); provoked.remove(id);
        thralls.values().removeIf(t -> t.warlock().equals(id));
    }

    private static boolean sub(ServerPlayer p, String s) { return SubclassFeatures.is(p, 7, s); }
    /**
     * Clamped at zero so a negative modifier never lowers weapon damage or the curse's death heal.
     */
    private static int cha(ServerPlayer p) { return Math.max(0, Classes.mod(p, 5)); }
    private static int dc(ServerPlayer p) { return Classes.dc(p, 5); }

    // ---- Subclass resource pools -----------------------------------------------
    @Override public int resMax(ServerPlayer p, String s, int res, int lv) {
        // Only resource 3 has a patron pool: Hexblade gets one charge from the start and Undying
        // one from level 6; every other resource and patron gets zero.
        if (res != 3) return 0;
        return switch (s) {
            case "hexblade"      -> 1;
            case "undying"       -> lv >= 6 ? 1 : 0;
            default              -> 0;
        };
    }

    @Override public boolean handlesB(ServerPlayer p, String s) { return true; }

    // ---- Active subclass abilities ---------------------------------------------
    @Override public boolean ability(ServerPlayer p, String s, int res) {
        // A resource 2 press always returns true, so the Y input is consumed even when only a
        // refusal message is shown; resource 3 returns false for any patron without a case, and
        // any other resource returns false, leaving it to the caller.
        int lv = Classes.level(p);
        // Y ability
        if (res == 2) {
            switch (s) {
                case "ward_pact" -> {
                    if (lv < 14) { Classes.tell(p, "Ancient Ward unlocks at level 14.", 0xAAAAAA); return true; }
                    if (Classes.flag(p, FLAG_WARD)) { Classes.tell(p, "✖ Ancient Ward comes back with a long rest.", 0xFF7A7A); return true; }
                    // The flag is set before the ward is stored, so the once-per-long-rest use is
                    // spent even if no foe ever comes within range.
                    Classes.setFlag(p, FLAG_WARD, true);
                    // tick reads this expiry: the aura pulses while Classes.now is below it, 600
                    // past now being what the message calls 30 s, and the entry is removed once
                    // that time is reached.
                    wards.put(p.getUUID(), Classes.now(p) + 600);
                    IxmeLix.runFunction(p, "dnd:class/druid/shriek");
                    Classes.tell(p, "◉ Ancient Ward: the Warden's echo stands with you (30 s)", 0x2FD3C9);
                }
                case "great_old_one" -> {
                    if (lv < 14) { Classes.tell(p, "Create Thrall unlocks at level 14.", 0xAAAAAA); return true; }
                    LivingEntity t = Classes.lookTarget(p, 12);
                    if (!(t instanceof Mob mob)) { Classes.tell(p, "Create Thrall: look at a creature.", 0xAAAAAA); return true; }
                    // Classes.use is checked before the save, so a resisted attempt still starts
                    // the 1_200 cooldown.
                    if (!Classes.use(p, "goo.thrall", 1_200)) { Classes.tell(p, "Create Thrall: once a minute.", 0xAAAAAA); return true; }
                    // Either test ends the attempt: a Fighter.dcBonus of 4 or more resists
                    // outright without a roll, otherwise creatureSave returning true means the mob
                    // saved.
                    if (Fighter.dcBonus(mob) >= 4 || Classes.creatureSave(mob, 4, dc(p), "Create Thrall")) {
                        Classes.tell(p, "\u269d Its mind resists you", 0xAAAAAA); return true;
                    }
                    // Expiry is 72_000 past now, the span the message calls one hour; from here on
                    // tick drives the mob's targeting each second.
                    thralls.put(mob, new Thrall(p.getUUID(), Classes.now(p) + 72_000));
                    // Clearing the target drops any aggression the mob held, including toward the
                    // caster, so tick's next pass assigns it a fresh enemy.
                    mob.setTarget(null);
                    SpellEffects.runAs(mob, "dnd:class/warlock/thrall");
                    Classes.tell(p, "\u269d Create Thrall: " + mob.getName().getString() + " serves you (1 hour)", 0x9A7FC4);
                }
                default -> Classes.tell(p, "Your patron gives you no Y ability.", 0xAAAAAA);
            }
            return true;
        }
        if (res != 3) return false;
        switch (s) {
            case "hexblade" -> {
                // Range 6 here against 12 for the Great Old One abilities; the message calls this
                // 30 ft.
                LivingEntity t = Classes.lookTarget(p, 6);
                if (t == null) {
                    Classes.tell(p, "Hexblade's Curse: look at a creature within 30 ft.", 0xAAAAAA);
                    return true;
                }
                // The charge is spent only once a target is found; when spendOrSay fails, the
                // press still returns true so nothing else handles it.
                if (!Classes.spendOrSay(p, 3, 1)) return true;
                curse(p, t);
            }
            case "ward_pact" -> {
                // Darkness Cloak: darkness + blindness on foes within 30 ft, once per short rest
                if (lv < 6) { Classes.tell(p, "Darkness Cloak unlocks at level 6.", 0xAAAAAA); return true; }
                if (Classes.flag(p, FLAG_CLOAK)) { Classes.tell(p, "✖ Darkness Cloak comes back with a short rest.", 0xFF7A7A); return true; }
                // Set before the scan, so the use is spent even when no foe is inside the
                // six-block box.
                Classes.setFlag(p, FLAG_CLOAK, true);
                for (LivingEntity t : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(6), t -> SpellEffects.foe(p, t))) {
                    // Effect durations are in ticks: darkness for 240 (12 s) and blindness for 100
                    // (5 s); setTarget(null) then wipes each mob's current aggro.
                    t.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 240, 0, false, true, true));
                    t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, true, true));
                    if (t instanceof Mob m) m.setTarget(null);
                }
                IxmeLix.runFunction(p, "dnd:class/druid/shriek");
                Classes.tell(p, "◉ Darkness Cloak", 0x2FD3C9);
            }
            case "great_old_one" -> {
                if (lv < 6) { Classes.tell(p, "Clairvoyant Combatant unlocks at level 6.", 0xAAAAAA); return true; }
                LivingEntity t = Classes.lookTarget(p, 12);
                if (t == null) { Classes.tell(p, "Clairvoyant Combatant: look at a creature.", 0xAAAAAA); return true; }
                if (Classes.flag(p, FLAG_SEER)) { Classes.tell(p, "✖ Clairvoyant Combatant comes back with a short rest.", 0xFF7A7A); return true; }
                // The flag is set before the save, so a creature that shields its mind still uses
                // up the once-per-short-rest charge.
                Classes.setFlag(p, FLAG_SEER, true);
                if (Classes.creatureSave(t, 4, dc(p), "Clairvoyant Combatant")) {
                    Classes.tell(p, "\u269d It shields its mind", 0xAAAAAA); return true;
                }
                // Stored under the target's UUID with this warlock's id; dealt and taken honour it
                // only for this warlock and only before the expiry.
                seen.put(t.getUUID(), new Seen(p.getUUID(), Classes.now(p) + 1_200));
                SpellEffects.runAs(t, "dnd:class/warlock/thrall");
                Classes.tell(p, "\u269d Clairvoyant Combatant: you read its every move (1 minute)", 0x9A7FC4);
            }
            case "undying" -> {
                // Indestructible Life: heal d8 + level, once per short rest
                if (lv < 14) { Classes.tell(p, "Indestructible Life unlocks at level 14.", 0xAAAAAA); return true; }
                if (Classes.flag(p, FLAG_LIFE)) { Classes.tell(p, "✖ Indestructible Life comes back with a short rest.", 0xFF7A7A); return true; }
                Classes.setFlag(p, FLAG_LIFE, true);
                // Example: at level 14 a d8 roll of 5 heals 5 + 14 = 19.
                int amt = Classes.d(p, 8) + lv;
                p.heal(amt);
                IxmeLix.runFunction(p, "dnd:class/cleric/spark_heal");
                Classes.tell(p, "♥ Indestructible Life: +" + amt, 0xB0D8B0);
            }
            default -> { return false; }
        }
        return true;
    }

    // ---- Hexblade's Curse: marks a target for one minute
    private static void curse(ServerPlayer p, LivingEntity t) {
        // put replaces any earlier curse, so cursing a new creature frees the previous one; the
        // expiry pairs with a glow lasting 1_200 ticks.
        curses.put(p.getUUID(), new Curse(t.getUUID(), Classes.now(p) + 1_200));
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, 1_200, 0, false, false, false));
        SpellEffects.runAs(t, "dnd:class/warlock/curse");
        Classes.tell(p, "☠ Hexblade's Curse: " + t.getName().getString() + " (1 minute)", 0x9CCB5A);
    }

    private static boolean cursed(ServerPlayer p, Entity target) {
        Curse c = curses.get(p.getUUID());
        // Null-safe on the target and strict on time: at exactly until the curse has lapsed.
        return c != null && target != null && c.target().equals(target.getUUID()) && Classes.now(p) < c.until();
    }

    // ---- Damage hooks --------------------------------------------------------------
    @Override public float dealt(ServerPlayer p, String s, LivingEntity t, DamageSource src, float amount, boolean melee) {
        switch (s) {
            case "hexblade" -> {
                // Melee weapon hits add CHA mod (unless Pact of the Blade), +prof vs the cursed target
                if (melee && Fighter.isMeleeWeapon(p.getMainHandItem()) && !Warlock.opt(p, "pact_of_the_blade")) {
                    amount += cha(p);
                }
                if (cursed(p, t)) amount += Classes.prof(p);
            }
            case "ward_pact" -> {
                // Eldritch Blast deals an extra d6
                if (SpellEffects.spellSource(src) && Classes.score(p, "dnd.spell") == SpellData.index("eldritch_blast") + 1) {
                    amount += Classes.d(p, 6);
                }
            }
            case "great_old_one" -> {
                // Clairvoyant Combatant: +25% damage against the seen target
                Seen se = seen.get(t.getUUID());
                // Multiplies the incoming amount: a hit of 8 becomes 10.
                if (se != null && se.warlock().equals(p.getUUID()) && Classes.now(p) < se.until()) amount *= 1.25f;
            }
            case "undying" -> {
                // Every undead this warlock damages is remembered until longRest or forget, which
                // exempts it from tick's aggro reset.
                if (t.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD))
                    provoked.computeIfAbsent(p.getUUID(), u -> new HashSet<>()).add(t.getUUID());
            }
        }
        return amount;
    }

    // ---- Taking damage: hexblade lv10 50% dodge vs cursed, ward lv10 thunder half, GOO halves seen/psychic hits
    @Override public float taken(ServerPlayer p, String s, DamageSource src, float amount, Entity from) {
        int lv = Classes.level(p);
        switch (s) {
            case "hexblade" -> {
                // Returns zero outright, skipping every later step, on a coin flip when the
                // attacker is the cursed target.
                if (lv >= 10 && cursed(p, from) && p.getRandom().nextBoolean()) return 0f;
            }
            case "ward_pact" -> {
                // Matched by message id, so only sources whose id is exactly dnd.thunder are
                // halved.
                if (lv >= 10 && src.getMsgId().equals("dnd.thunder")) amount *= 0.5f;
            }
            case "great_old_one" -> {
                // Hits from the seen target are halved; lv10 halves psychic damage and reflects it
                Seen se = from == null ? null : seen.get(from.getUUID());
                // Both halvings stack: 12 psychic damage from the seen target at level 10 becomes
                // 6 and then 3.
                if (se != null && se.warlock().equals(p.getUUID()) && Classes.now(p) < se.until())
                    amount *= 0.5f;
                if (lv >= 10 && src.getMsgId().equals("dnd.psychic")) {
                    amount *= 0.5f;
                    // The reflected amount is the already halved one, 3 in that example, and the
                    // self check keeps a warlock's own psychic damage from bouncing back at
                    // itself.
                    if (from instanceof LivingEntity att && att != p)
                        SpellEffects.spellDamage(p, att, amount, "psychic");
                }
            }
        }
        return amount;
    }

    // ---- Hooks ----------------------------------------------------------------------
    @Override public void tick(ServerPlayer p, String s, int tick) {
        UUID u = p.getUUID();
        // The parameter s holds the subclass name, compared as a string; the tick counter gates
        // each routine: every 10 for darkness removal, 40 for the ward pulse, 20 for Undying and
        // thralls.
        int lv = Classes.level(p);
        // Ward Pact lv10: Darkness is cleared
        if (s.equals("ward_pact") && lv >= 10 && tick % 10 == 0) p.removeEffect(MobEffects.DARKNESS);
        // Ancient Ward aura: every 2 s, strike one foe within 12 blocks
        Long wardEnds = wards.get(u);
        if (wardEnds != null) {
            // An expired ward is removed on the first tick at or past its end, so no further pulse
            // fires.
            if (Classes.now(p) >= wardEnds) { wards.remove(u); }
            else if (tick % 40 == 0) {
                // The break after the first match limits each pulse to one foe: whichever the
                // entity query lists first, not the nearest.
                for (LivingEntity t : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(12), t -> SpellEffects.foe(p, t))) {
                    // 3d10 thunder per pulse, firing every 40 ticks, two seconds.
                    SpellEffects.spellDamage(p, t, Classes.dice(p, 3, 10), "thunder");
                    if (p.level() instanceof ServerLevel sl) {
                        Vec3 from = p.getEyePosition(), to = t.getEyePosition();
                        // Six particles at fractions 1/6 through 6/6 of the eye-to-eye line, so
                        // the last sits at the target and none at the warlock.
                        for (int i = 1; i <= 6; i++) {
                            Vec3 pt = from.lerp(to, i / 6.0);
                            sl.sendParticles(ParticleTypes.SONIC_BOOM, pt.x, pt.y, pt.z, 1, 0, 0, 0, 0);
                        }
                    }
                    IxmeLix.runFunction(p, "dnd:class/druid/boom");
                    break;
                }
            }
        }
        // Undying: undead you haven't attacked lose interest in you. lv10: no need for air or food
        if (s.equals("undying") && tick % 20 == 0) {
            // Set.of() is an empty read-only default, so a warlock who has attacked nothing still
            // works; the set is only read here.
            Set<UUID> provokedIds = provoked.getOrDefault(u, Set.of());
            // Clears only undead within 24 blocks that currently target this warlock and were
            // never hit by them, so provoked undead keep fighting.
            for (Mob m : p.level().getEntitiesOfClass(Mob.class,
                    p.getBoundingBox().inflate(24), m -> m.getTarget() == p
                            && m.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)
                            && !provokedIds.contains(m.getUUID())))
                m.setTarget(null);
            if (lv >= 10) {
                // Air and food are refilled every 20 ticks rather than blocked, so they drop
                // between refills and are topped up again.
                p.setAirSupply(p.getMaxAirSupply());
                if (p.getFoodData().getFoodLevel() < 20) p.getFoodData().setFoodLevel(20);
            }
        }
        // Create Thrall: every second, thralls without a hostile target pick the nearest
        // enemy mob within 16 blocks; expired or dead thralls are dropped.
        if (thralls.isEmpty() || tick % 20 != 0) return;
        // removeIf walks every thrall but touches only this warlock's; others return false and
        // wait for their own warlock's tick.
        thralls.entrySet().removeIf(e -> {
            Mob m = e.getKey(); UUID warlock = e.getValue().warlock();
            if (!warlock.equals(u)) return false;
            // Dead, removed or expired thralls are deleted here; forget drops a leaving warlock's.
            if (m.isRemoved() || !m.isAlive() || Classes.now(p) >= e.getValue().until()) return true;
            LivingEntity cur = m.getTarget();
            // Retargets when the thrall has no target, targets any player (the warlock included),
            // or targets another thrall, so thralls stay off players and each other.
            if (cur == null || cur instanceof ServerPlayer || thralls.containsKey(cur)) {
                // Pick the nearest non-thrall enemy mob
                Mob nearest = null; double bestD = 400; // 20^2
                for (Mob o : m.level().getEntitiesOfClass(Mob.class, m.getBoundingBox().inflate(16),
                        o -> o != m && o.isAlive() && !thralls.containsKey(o) && o instanceof Enemy)) {
                    double d = o.distanceToSqr(m);
                    if (d < bestD) { bestD = d; nearest = o; }
                }
                // Set to null when nothing qualifies, leaving the thrall without a target.
                m.setTarget(nearest);
                // With nothing to fight, follow the warlock
                if (nearest == null && m.distanceTo(p) > 6f) m.getNavigation().moveTo(p, 1.1);
            }
            return false;
        });
    }

    // Great Old One lv10: Eldritch Hex unsettles the target
    static void eldritchHex(ServerPlayer p, LivingEntity target) {
        // No subclass is passed in, so the Great Old One patron and level 10 are checked here
        // before the target is unsettled for 72_000.
        if (!sub(p, "great_old_one") || Classes.level(p) < 10) return;
        SpellEffects.unsettle(target, 72_000);
    }

    // Undying lv6 Defy Death: spend a patron charge to survive
    @Override public boolean cheatDeath(ServerPlayer p, String s) {
        // Returning false lets the death go ahead: wrong patron, below level 6, or no charge to
        // spend.
        if (!s.equals("undying") || Classes.level(p) < 6) return false;
        if (!Classes.spend(p, 3, 1)) return false;
        // Health is set, not added: a d8 roll of 4 with modifier 2 gives 6, and a negative
        // modifier still adds 1, so the warlock rises with between 2 and 9 plus any higher
        // modifier.
        p.setHealth(Classes.d(p, 8) + Math.max(1, Classes.mod(p, 2)));
        IxmeLix.runFunction(p, "dnd:class/cleric/intervention");
        Classes.chat(p, "♥ Defy Death: not yet", 0xB0D8B0);
        return true;
    }

    // --- Ancient Ward (lv14) -------------------------------------------------------
    private static final Map<UUID, Long> wards = new HashMap<>();

    @Override public boolean fearless(ServerPlayer p, String s) {
        return s.equals("ward_pact") && Classes.level(p) >= 10;
    }

    // ---- Reset -------------------------------------------------------------------
    @Override public void longRest(ServerPlayer p, String s) {
        // Clears all five patron flags, including the long-rest-only specter and ward.
        for (int i : new int[]{FLAG_SPECTER, FLAG_WARD, FLAG_CLOAK, FLAG_SEER, FLAG_LIFE})
            Classes.setFlag(p, i, false);
        // Forgetting provoked undead lets tick calm them again after the rest; active curses and
        // wards are untouched.
        provoked.remove(p.getUUID());
    }
    @Override public boolean shortRestPending(ServerPlayer p, String s) {
        // Only the three short-rest flags count; a spent ward or specter does not make a short
        // rest pending.
        return Classes.flag(p, FLAG_CLOAK) || Classes.flag(p, FLAG_SEER) || Classes.flag(p, FLAG_LIFE);
    }
    @Override public String shortRest(ServerPlayer p, String s) {
        // The empty string signals nothing to restore; otherwise the returned phrase names what
        // the rest brought back.
        if (!shortRestPending(p, s)) return "";
        for (int i : new int[]{FLAG_CLOAK, FLAG_SEER, FLAG_LIFE}) Classes.setFlag(p, i, false);
        return "your patron's gifts";
    }

    // Hexblade: a cursed target's death heals the warlock; lv6 Accursed Specter
    static void onDeath(LivingEntity dead) {
        if (curses.isEmpty() && dead.level().getServer() == null) return;
        // Every Hexblade warlock within 24 blocks is checked, so several can profit from one
        // death, each by its own curse or killing blow.
        for (ServerPlayer w : Classes.playersNear(dead, 24)) {
            if (!sub(w, "hexblade")) continue;
            int lv = Classes.level(w);
            if (cursed(w, dead)) {
                // The curse is removed before the level 14 spread, since curse() writes a fresh
                // entry under the same key that a later removal would erase.
                curses.remove(w.getUUID());
                // Example: level 14 with a modifier of 4 heals 18.
                w.heal(lv + cha(w)); // heal level + CHA
                Classes.tell(w, "☠ The curse feeds you: +" + (lv + cha(w)), 0x9CCB5A);
                if (lv >= 14) { // lv14: the curse jumps to one foe within 6 blocks
                    int spread = 0;
                    for (LivingEntity e : dead.level().getEntitiesOfClass(LivingEntity.class,
                            dead.getBoundingBox().inflate(6), e -> e != dead && SpellEffects.foe(w, e))) {
                        // The counter lets only the first listed foe receive the curse; later foes
                        // in the box are passed over.
                        if (spread++ < 1) curse(w, e);
                    }
                }
            }
            // lv6 Accursed Specter: once per long rest, a humanoid you killed rises as an ally
            if (lv >= 6 && !Classes.flag(w, FLAG_SPECTER) && dead.getType().builtInRegistryHolder()
                    .is(TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("dnd", "humanoid")))
                    && dead.getLastHurtByMob() == w && dead.level() instanceof ServerLevel sl) {
                // The specter is independent of the curse: it needs level 6, the unspent long-rest
                // flag, a dnd:humanoid type and this warlock as last attacker; the flag is set
                // before the ally spawns.
                Classes.setFlag(w, FLAG_SPECTER, true);
                // Lasts 72_000, the same figure Create Thrall calls one hour.
                SorcererOrigins.allyVex(w, sl, dead.position(), "Specter", 72_000);
                Classes.tell(w, "☠ Accursed Specter: the fallen rises to serve you", 0x9CCB5A);
            }
        }
    }
}
