/*
 * Acts as the static hub for class mechanics: it reads and writes a player's scoreboard values
 * through IxmeLix, picks a ClassKit from KITS by the player's class id, and chains that
 * kit's hooks with subclass, background and spell-effect modules. Four class resources are stored
 * as paired current/max scoreboard entries that updateMax keeps in step with level and subclass.
 * Cooldowns and short-rest progress live only in memory, keyed by UUID, and stay there until
 * forget removes them. tick drives everything per player: it counts cooldowns down, runs resource
 * and short-rest upkeep every 20 ticks, then runs effect upkeep and tick hooks.
 */
package dev.ixmelix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.phys.Vec3;

public final class Classes {
    private Classes() {}

    static int score(ServerPlayer p, String key) { return IxmeLix.score(p, key); }
    static void set(ServerPlayer p, String key, int v) { IxmeLix.setScore(p, key, v); }
    public static int cls(ServerPlayer p) { return score(p, "dnd.class"); }
    public static int sub(ServerPlayer p) { return score(p, "dnd.sub"); }
    /**
     * An unset or zero level score counts as level 1.
     */
    public static int level(ServerPlayer p) { return Math.max(1, score(p, "dnd.level")); }
    public static ClassKit kit(ServerPlayer p) { return kit(cls(p)); }
    /**
     * Class ids that ClassData.valid rejects map to NONE, whose hooks all return neutral defaults.
     */
    public static ClassKit kit(int c) { return ClassData.valid(c) ? KITS[c] : NONE; }
    public static boolean is(ServerPlayer p, int c) { return cls(p) == c; }
    public static boolean isSub(ServerPlayer p, int c, String name) {
        return cls(p) == c && sub(p) == ClassData.subId(c, name);
    }

    /** A created, non-spectating player — the gate every tick system checks first. */
    static boolean playing(ServerPlayer p) { return IxmeLix.isCreated(p) && !p.isSpectator(); }
    /**
     * Game time of the player's level, in ticks.
     */
    static long now(ServerPlayer p) { return p.level().getGameTime(); }

    /** Player-facing overlay line. */
    static void tell(ServerPlayer p, String s, int color) {
        p.sendOverlayMessage(Component.literal(s).withStyle(st -> st.withColor(color)));
    }
    static void chat(ServerPlayer p, String s, int color) {
        p.sendSystemMessage(Component.literal(s).withStyle(st -> st.withColor(color)));
    }

    // ---- dice ---------------------------------------------------------------
    static int d(ServerPlayer p, int sides) { return 1 + p.getRandom().nextInt(Math.max(1, sides)); }
    /**
     * Sums n rolls of d; n of zero or less gives 0, and dice(p, 2, 6) lands in 2..12.
     */
    static int dice(ServerPlayer p, int n, int sides) {
        int t = 0;
        for (int i = 0; i < n; i++) t += d(p, sides);
        return t;
    }
    public static int mod(ServerPlayer p, int ability) { return Sheet.mod(score(p, Sheet.ABILITY_OBJ[ability])); }
    /**
     * Proficiency never drops below 2, even when the score is unset.
     */
    public static int prof(ServerPlayer p) { return Math.max(2, score(p, "dnd.prof")); }

    // ---- cooldowns (in-memory) -----------------------------------------------
    private static final Map<UUID, Map<String, Integer>> COOLDOWNS = new HashMap<>(); // feat -> ticks left
    /**
     * A feat is ready when the player has no map at all or no positive count for it.
     */
    public static boolean ready(ServerPlayer p, String feat) {
        Map<String, Integer> m = COOLDOWNS.get(p.getUUID());
        return m == null || m.getOrDefault(feat, 0) <= 0;
    }
    /**
     * Overwrites any running count, so calling it again restarts the cooldown rather than adding
     * to it.
     */
    public static void cool(ServerPlayer p, String feat, int turns) {
        COOLDOWNS.computeIfAbsent(p.getUUID(), u -> new HashMap<>()).put(feat, turns);
    }
    public static int left(ServerPlayer p, String feat) {
        Map<String, Integer> m = COOLDOWNS.get(p.getUUID());
        return m == null ? 0 : Math.max(0, m.getOrDefault(feat, 0));
    }
    /** Use a feat if off cooldown and start its cooldown; returns false while cooling down. */
    public static boolean use(ServerPlayer p, String feat, int turns) {
        if (!ready(p, feat)) return false;
        cool(p, feat, turns);
        return true;
    }
    private static void coolTick(ServerPlayer p) {
        Map<String, Integer> m = COOLDOWNS.get(p.getUUID());
        if (m == null) return;
        // Decrement first and prune after, so an entry set to 1 is gone after a single tick.
        m.replaceAll((k, v) -> v - 1);
        m.values().removeIf(v -> v <= 0);
    }

    // ---- class resources ----------------------------------------------------
    private static final String[] CUR = {"dnd.cr1", "dnd.cr2", "dnd.cr3", "dnd.cr4"};
    private static final String[] MAX = {"dnd.cm1", "dnd.cm2", "dnd.cm3", "dnd.cm4"};
    public static int res(ServerPlayer p, int i) { return score(p, CUR[i]); }
    public static int resMax(ServerPlayer p, int i) { return score(p, MAX[i]); }
    /**
     * Clamps to 0..max, so a resource whose max is 0 can only be set to 0.
     */
    public static void setRes(ServerPlayer p, int i, int v) { set(p, CUR[i], Math.max(0, Math.min(resMax(p, i), v))); }
    /**
     * Leaves the score untouched and returns false when fewer than n uses remain.
     */
    public static boolean spend(ServerPlayer p, int i, int n) {
        int cur = res(p, i);
        if (cur < n) return false;
        set(p, CUR[i], cur - n);
        return true;
    }

    /** Spend class resource i, or tell the player why not: a resource with a max of 0 isn't unlocked yet. */
    static boolean spendOrSay(ServerPlayer p, int i, int n) {
        // A max of 0 means the resource is locked, and that case gets its own message before any
        // spending is tried.
        if (resMax(p, i) <= 0) {
            tell(p, resName(p, i) + " isn't unlocked yet.", 0xAAAAAA);
            return false;
        }
        if (spend(p, i, n)) return true;
        // A rest type of 0 means the resource comes back only on a long rest; other types also
        // recover on a short rest.
        int rest = ClassData.resRest(cls(p), sub(p), i);
        tell(p, "\u2716 " + resName(p, i) + (n > 1 ? " needs " + n : " is spent")
            + (rest == 0 ? " (recovers with a long rest)" : " (recovers with rest)"), 0xFF7A7A);
        return false;
    }
    static String resName(ServerPlayer p, int i) {
        return ClassData.resName(cls(p), sub(p), i);
    }

    /** Recompute maxima from class/level/sub; keeps current use counts within them. */
    static void updateMax(ServerPlayer p) {
        int c = cls(p), sub = sub(p), lvl = level(p);
        ClassKit k = kit(c);
        for (int i = 0; i < 4; i++) {
            // A slot whose name is empty for this class and subclass gets max 0 whatever the kit
            // says, and negative kit values become 0.
            int newMax = ClassData.resName(c, sub, i).isEmpty() ? 0 : Math.max(0, k.resMax(p, i, lvl, sub));
            int old = resMax(p, i);
            if (newMax != old) {
                set(p, MAX[i], newMax);
                // Example: old max 2, current 1, new max 3 gives current 2. On a drop from max 3
                // with current 3 to max 2, the check below lowers current to 2.
                if (newMax > old) set(p, CUR[i], res(p, i) + (newMax - old)); // level-up grants its new uses
            }
            if (res(p, i) > newMax) set(p, CUR[i], newMax);
        }
    }
    /**
     * updateMax runs first so the refill uses maxima for the current level; short-rest progress is
     * cleared before the kit, subclass and background reset their own state.
     */
    static void longRest(ServerPlayer p) {
        updateMax(p);
        for (int i = 0; i < 4; i++) set(p, CUR[i], resMax(p, i));
        shortRest.remove(p.getUUID());
        kit(p).longRest(p);
        SubclassFeatures.longRest(p);
        Backgrounds.longRest(p);
    }

    /** Ticks each player has spent out of combat toward a short rest. */
    private static final Map<UUID, Integer> shortRest = new HashMap<>();

    private static void shortRestTick(ServerPlayer p) {
        int c = cls(p);
        int sub = sub(p);
        boolean any = false;
        // Counts only resources that recover on a short rest and are below their max.
        for (int i = 0; i < 4; i++) if (ClassData.resRest(c, sub, i) != 0 && res(p, i) < resMax(p, i)) any = true;
        // Flag bit 20 also keeps a short rest pending, alongside the kit and subclass checks.
        boolean pending = any | (kit(c).shortRestPending(p) || SubclassFeatures.shortRestPending(p) || flag(p, 20));
        // Combat or nothing to recover resets progress to zero, so the out-of-combat time has to
        // be unbroken.
        if (!pending || Fighter.inCombat(p)) { shortRest.remove(p.getUUID()); return; }
        // shortRestTick runs once every 20 ticks, so if Fighter.shortRestTicks returned 600 the
        // rest would finish on the thirtieth straight call.
        if (shortRest.merge(p.getUUID(), 20, Integer::sum) < Fighter.shortRestTicks(p)) return;
        // Cleared before recovery so the next short rest starts from zero.
        shortRest.remove(p.getUUID());

        StringBuilder what = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            int r = ClassData.resRest(c, sub, i);
            if (r != 0 && res(p, i) < resMax(p, i)) {
                // rest type 1 refills in full; other types regain one use
                set(p, CUR[i], r == 1 ? resMax(p, i) : res(p, i) + 1);
                what.append(what.length() > 0 ? ", " : "").append(ClassData.resName(c, sub, i));
            }
        }
        // Backgrounds recover here too, but their result is not part of the message.
        Backgrounds.shortRest(p);
        // Kit and subclass each return recovery text, with an empty string meaning nothing was
        // recovered.
        for (String s : new String[] {kit(c).shortRest(p), SubclassFeatures.shortRest(p)}) {
            if (!s.isEmpty()) what.append(what.length() > 0 ? ", " : "").append(s);
        }
        // Sends a message only when something was actually recovered, colored by the class.
        if (what.length() > 0) tell(p, "\u27F3 Short rest: " + what + " recovered", ClassData.COLOR[c]);
    }

    /** Runs every tick. */
    static void tick(ServerPlayer p, int ticks, boolean longRest) {
        int c = cls(p);
        coolTick(p);
        // Max recompute comes before short-rest upkeep so recovery is checked against current
        // maxima.
        if (ticks % 20 == 0) { updateMax(p); shortRestTick(p); }
        if (longRest) longRest(p);

        // Class ids 1..12: the player's own class keeps its effects every tick, and every 100
        // ticks the other kits strip theirs, so effects from a former class fade out.
        for (int i = 1; i < 13; i++) {
            if (i == c) KITS[i].stats(p, true);
            else if (ticks % 100 == 0) KITS[i].stats(p, false); // switching class away strips old riders
        }
        SubclassFeatures.stats(p, true, ticks);
        Backgrounds.stats(p, true);
        // Uses the class id read at the start of this call.
        kit(c).tick(p, ticks);
        SubclassFeatures.tick(p, ticks);
        Backgrounds.tick(p, ticks);
    }

    static void clear(ServerPlayer p) {
        // Strips effects from every kit, from the subclass and from the background, whatever the
        // player's class.
        for (int i = 1; i < 13; i++) KITS[i].stats(p, false);
        SubclassFeatures.stats(p, false, 0);
        Backgrounds.stats(p, false);
    }

    /** On-demand ability 1..3. */
    static void ability(ServerPlayer p, int slot) {
        // Slots outside 1..3 are ignored.
        if (slot >= 1 && slot <= 3) kit(p).ability(p, slot);
    }

    // ---- combat hooks -------------------------------------------------------
    static void onAttack(ServerPlayer p, Entity target) {
        kit(p).onAttack(p, target);
        SubclassFeatures.onAttack(p, target);
    }

    /**
     * Damage passes through a fixed chain, and each stage gets the result of the one before. When
     * a playing player attacks someone else, the chain runs spell effects, then kit, subclass,
     * druid hawk and background. Then, for any victim, it runs spell effects, barbarian guardians,
     * ranger companion and rogue footwork. Last, for a playing non-creative player victim, it runs
     * cleric protect, paladin guardian, kit and subclass.
     */
    static float onHurt(LivingEntity victim, DamageSource src, float amount) {
        // outgoing (player as attacker)
        Entity atk = src.getEntity();
        if (atk instanceof ServerPlayer p && atk != victim && playing(p)) {
            // A hit counts as direct only when the player is the direct source and the damage
            // type's message id does not start with "dnd.".
            boolean direct = src.getDirectEntity() == p && !src.getMsgId().startsWith("dnd.");
            amount = SpellEffects.dealt(p, victim, src, amount);
            amount = Backgrounds.dealt(p, victim, src, DruidCircles.hawk(p, victim, src,
                SubclassFeatures.dealt(p, victim, src, kit(p).dealt(p, victim, src, amount, direct), direct)), direct);
        }
        // incoming (any victim)
        amount = RogueArchetypes.footwork(victim, src,
            RangerConclaves.companion(victim, src,
            BarbarianPaths.guardians(victim, src, SpellEffects.taken(victim, src, amount))));
        if (victim instanceof ServerPlayer p && playing(p) && !p.isCreative()) {
            // incoming (player as victim)
            // atk comes from src.getEntity() and is passed on as is, even when the source has no
            // entity.
            float v = PaladinOaths.guardian(p, src, ClericDomains.protect(p, src, amount));
            amount = SubclassFeatures.taken(p, src, kit(p).taken(p, src, v, atk), atk);
        }
        return amount;
    }

    // ---- saving throws ------------------------------------------------------
    static int saveBonus(ServerPlayer p, int ability) {
        // Paladin.auraBonus is added for every class, not just paladins.
        return kit(p).saveBonus(p, ability) + SubclassFeatures.saveBonus(p, ability) + Paladin.auraBonus(p);
    }
    static boolean saveAdvantage(ServerPlayer p, int ability, String tag) {
        // Any one source of advantage is enough; countercharm applies only to abilities 4 and 5.
        return kit(p).saveAdvantage(p, ability, tag) || SubclassFeatures.saveAdvantage(p, ability, tag)
            || SpellEffects.saveAdvantage(p)
            || BarbarianPaths.zealousAdvantage(p)
            || DruidCircles.bear(p, ability)
            || ((ability == 4 || ability == 5) && Bard.countercharmed(p));
    }
    /** Lowest roll a save can count as. */
    static int saveMinimum(ServerPlayer p, int ability) { return kit(p).saveMinimum(p, ability); }
    static boolean rescueSave(ServerPlayer p, int ability) {
        // The kit is asked first, and the subclass only if the kit declines.
        return kit(p).rescueSave(p, ability) || SubclassFeatures.rescueSave(p, ability);
    }
    static boolean rerollSave(ServerPlayer p, int ability) {
        return kit(p).rerollSave(p, ability) || SubclassFeatures.rerollSave(p, ability);
    }
    static boolean fearless(ServerPlayer p) {
        // Any one of paladin courage, a subclass feature or an active heroism buff makes the
        // player fearless.
        return Paladin.courage(p) || SubclassFeatures.fearless(p) || SpellEffects.hasBuff(p, "heroism");
    }
    public static boolean evasion(ServerPlayer p) { return kit(p).evasion(p); }
    /** A creature's saving throw against dc; players use the full save, other mobs roll d20 + a level-based
     *  bonus, with disadvantage when tagged dnd.sdis. */
    static boolean creatureSave(LivingEntity target, int ability, int dc, String why) {
        // Example for a mob: dcBonus 2 gives a bonus of 3, so against dc 13 a roll of 10 succeeds;
        // tagged dnd.sdis, it rolls twice and keeps the lower roll.
        if (target instanceof ServerPlayer t && playing(t)) return Fighter.save(t, ability, dc, why);
        int mod = 1 + Fighter.dcBonus(target);
        int roll = 1 + target.getRandom().nextInt(20);
        if (target.entityTags().contains("dnd.sdis")) roll = Math.min(roll, 1 + target.getRandom().nextInt(20));
        return roll + mod >= dc;
    }
    /** Spell save DC = 8 + prof + ability mod. */
    static int dc(ServerPlayer p, int ability) { return 8 + prof(p) + mod(p, ability); }

    /** True when another player, a tame animal or a player-built iron golem is alive within range of the enemy. */
    static boolean allyNear(ServerPlayer p, LivingEntity enemy, double range) {
        // The search box is the enemy's bounding box grown by range on each axis, so the reach is
        // a box, not a sphere.
        for (LivingEntity ally : enemy.level().getEntitiesOfClass(LivingEntity.class, enemy.getBoundingBox().inflate(range))) {
            if (ally == p || ally == enemy || !ally.isAlive()) continue;
            if (ally instanceof ServerPlayer) return true;
            if (ally instanceof TamableAnimal tame && tame.isTame()) return true;
            if (ally instanceof IronGolem golem && golem.isPlayerCreated()) return true;
        }
        return false;
    }

    /** Living, non-spectating players in the origin's level within the radius (the origin itself included). */
    static List<ServerPlayer> playersNear(Entity origin, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        // Without a server, such as on the client side, the result is empty.
        if (origin.level().getServer() == null) return out;
        List<ServerPlayer> all = new ArrayList<>(origin.level().getServer().getPlayerList().getPlayers());
        // Test players join the candidate list when TestPlayers is enabled.
        if (TestPlayers.ENABLED) all.addAll(TestPlayers.all());
        for (ServerPlayer p : all) {
            if (p.level() != origin.level() || p.isSpectator() || !p.isAlive()) continue;
            // The origin is added without a distance check, provided it is a living,
            // non-spectating player in the same level.
            if (p == origin || p.distanceTo(origin) <= radius) out.add(p);
        }
        return out;
    }

    /** Living entity nearest along the look ray, in line of sight. */
    static LivingEntity lookTarget(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        // The ray runs from the eye to eye plus look direction times range.
        Vec3 end = eye.add(p.getLookAngle().scale(range));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        // Candidates come from the player's box grown by range, excluding the player, dead
        // entities and spectators.
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(range), e -> e != p && e.isAlive() && !e.isSpectator())) {
            // Each candidate's box is grown by 0.3 so near misses still count, and the candidate
            // is skipped when the ray misses it.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = eye.distanceToSqr(hit.get());
            // Keeps the candidate whose hit point is closest, by squared distance, among those in
            // line of sight.
            if (d < bestDist && p.hasLineOfSight(e)) { bestDist = d; best = e; }
        }
        return best;
    }

    /** Grant temporary hit points: topped up to the amount, never stacked beyond it. */
    static void tempHp(LivingEntity e, int amount, int ticks) {
        // Current absorption is truncated to an int; if it already reaches amount, nothing changes
        // and the effect is not refreshed.
        int room = amount - (int) e.getAbsorptionAmount();
        if (room <= 0) return;
        // one absorption level per 4 points
        int amp = Math.max(0, (amount + 3) / 4 - 1);
        e.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, ticks, amp, true, false, true));
        // Set after the effect is added, so absorption ends at exactly amount rather than the
        // effect's own value.
        e.setAbsorptionAmount(amount);
    }

    // ---- persistent per-class flags + state ----
    static boolean flag(ServerPlayer p, int bit) { return (score(p, "dnd.cflags") >> bit & 1) == 1; }
    /**
     * Read-modify-write of the dnd.cflags bitmask; the other bits are kept.
     */
    static void setFlag(ServerPlayer p, int bit, boolean on) {
        int f = score(p, "dnd.cflags");
        set(p, "dnd.cflags", on ? f | (1 << bit) : f & ~(1 << bit));
    }
    static boolean state(ServerPlayer p, int bit) { return (score(p, "dnd.cst") >> bit & 1) == 1; }
    /**
     * Same pattern on a separate bitmask, dnd.cst.
     */
    static void setState(ServerPlayer p, int bit, boolean on) {
        int s = score(p, "dnd.cst");
        set(p, "dnd.cst", on ? s | (1 << bit) : s & ~(1 << bit));
    }
    /** Generic per-class counter/timer. */
    static int timer(ServerPlayer p) { return score(p, "dnd.ctm"); }
    /**
     * Stored values never go below 0.
     */
    static void setTimer(ServerPlayer p, int v) { set(p, "dnd.ctm", Math.max(0, v)); }

    /** A class's extra-proficiency save bits. */
    public static int extraSaves(ServerPlayer p) {
        // Kit and subclass save bits are combined with bitwise OR.
        return kit(p).extraSaves(p, level(p), sub(p)) | SubclassFeatures.extraSaves(p, level(p));
    }
    static boolean cheatDeath(ServerPlayer p) { return kit(p).cheatDeath(p) || SubclassFeatures.cheatDeath(p); }

    /** Class-specific state bits from kit and subclass. */
    static int state(ServerPlayer p) { return kit(p).state(p) | SubclassFeatures.state(p); }

    /** Drop a player's in-memory caches and cooldowns. */
    static void forget(UUID u) {
        // Entries in these maps stay until a call here removes them.
        shortRest.remove(u);
        COOLDOWNS.remove(u);
        Barbarian.forget(u);
        SpellEffects.forget(u);
        Warlock.forget(u);
        Rogue.forget(u);
        Monk.forget(u);
        Paladin.forget(u);
        Bard.forget(u);
        BarbarianPaths.forget(u);
        BardColleges.forget(u);
        ClericDomains.forget(u);
        DruidCircles.forget(u);
        FighterPaths.forget(u);
        MonkWays.forget(u);
        PaladinOaths.forget(u);
        RangerConclaves.forget(u);
        RogueArchetypes.forget(u);
        SorcererOrigins.forget(u);
        WarlockPatrons.forget(u);
        WizardTraditions.forget(u);
        Backgrounds.forget(u);
        Druid.forget(u);
    }

    /**
     * A kit that overrides nothing, so every hook returns its neutral default.
     */
    private static final ClassKit NONE = new ClassKit() {};
    /**
     * Indexed by class id 0..12, and any slot not assigned below stays NONE.
     */
    private static final ClassKit[] KITS = new ClassKit[13];
    static {
        // Filling first ensures slot 0 and any unassigned id hold NONE instead of null.
        Arrays.fill(KITS, NONE);
        KITS[2] = new FighterKit();
        KITS[1] = new WizardKit();
        KITS[6] = new Cleric();
        KITS[4] = new Rogue();
        KITS[5] = new Ranger();
        KITS[3] = new Barbarian();
        KITS[7] = new Warlock();
        KITS[8] = new Sorcerer();
        KITS[9] = new Bard();
        KITS[10] = new Paladin();
        KITS[11] = new Monk();
        KITS[12] = new Druid();
    }
}
