/*
 * Routes every subclass hook for a player to the kit of their class. KITS maps a class id to a
 * SubKit, key picks the chosen subclass's key from ClassData.SUB_KEY, and each wrapper passes both
 * to the matching SubKit hook. Every wrapper first checks Classes.sub(p) > 0, so a player with no
 * subclass chosen gets the neutral value (0, false, "" or the unchanged amount) without touching
 * the kit. Rage and sneak-attack hooks are not part of SubKit; they reach BarbarianPaths and
 * RogueArchetypes directly.
 */
package dev.ixmelix;

import java.util.Arrays;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Subclass features — one {@link SubKit} per class. The actual kits live in
 * {@link BarbarianPaths} … {@link WizardTraditions}, one file each.
 */
final class SubclassFeatures {
    private SubclassFeatures() {}

    /**
     * Kit whose every hook keeps its default.
     */
    private static final SubKit NONE = new SubKit() {};
    /**
     * 13 slots cover class ids 0 to 12.
     */
    private static final SubKit[] KITS = new SubKit[13];

    // Indexed by class id; slot 0 keeps NONE.
    static {
        // Filled first so that slot 0 and any id left unassigned return NONE, never null.
        Arrays.fill(KITS, NONE);
        KITS[3] = new BarbarianPaths();
        KITS[9] = new BardColleges();
        KITS[6] = new ClericDomains();
        KITS[12] = new DruidCircles();
        KITS[2] = new FighterPaths();
        KITS[11] = new MonkWays();
        KITS[10] = new PaladinOaths();
        KITS[5] = new RangerConclaves();
        KITS[4] = new RogueArchetypes();
        KITS[8] = new SorcererOrigins();
        KITS[7] = new WarlockPatrons();
        KITS[1] = new WizardTraditions();
    }

    static SubKit kit(ServerPlayer p) {
        // The id goes through ClassData.clamp before indexing, so kit and key both use the same
        // clamped id.
        return KITS[ClassData.clamp(Classes.cls(p))];
    }

    /** The active subclass's key. */
    static String key(ServerPlayer p) {
        int c = ClassData.clamp(Classes.cls(p));
        // The sub index is bounded to 0..subCount(c): a stored 5 with subCount 3 reads slot 3, and
        // a negative one reads slot 0.
        int s = Math.max(0, Math.min(Classes.sub(p), ClassData.subCount(c)));
        return ClassData.SUB_KEY[c][s];
    }

    static boolean is(ServerPlayer p, int cls, String key) {
        // Compares the raw class id, not the clamped one, and then the key string.
        return Classes.cls(p) == cls && key(p).equals(key);
    }

    // ---- resources ---------------------------------------------------------

    static int resMax(ServerPlayer p, int cls, int res, int level, int sub) {
        return Classes.sub(p) > 0 ? kit(p).resMax(p, key(p), res, level) : 0;
    }

    // ---- abilities ---------------------------------------------------------

    static void ability(ServerPlayer p, int cls, int slot) {
        // A kit that consumes the slot ends the call. Otherwise a hint is shown only when no
        // subclass is chosen, so a chosen subclass whose kit declines gets no message.
        if (Classes.sub(p) > 0 && kit(p).ability(p, key(p), slot)) return;
        // Below level 3 the hint says the subclass is still to come; from level 3 it points to the
        // Level Up page.
        if (Classes.sub(p) == 0 && Classes.level(p) < 3)
            Classes.tell(p, "Your subclass (level 3) adds an ability here.", 0xAAAAAA);
        else if (Classes.sub(p) == 0)
            Classes.tell(p, "Pick your subclass on the Level Up page (K).", 0xAAAAAA);
    }

    // ---- the B key --------------------------------------------------------

    static boolean handlesB(ServerPlayer p) {
        return Classes.sub(p) > 0 && kit(p).handlesB(p, key(p));
    }

    // ---- combat -----------------------------------------------------------

    static void onAttack(ServerPlayer p, Entity target) {
        if (Classes.sub(p) > 0) kit(p).onAttack(p, key(p), target);
    }

    static float dealt(ServerPlayer p, LivingEntity target, DamageSource src, float amount, boolean weapon) {
        return Classes.sub(p) > 0 ? kit(p).dealt(p, key(p), target, src, amount, weapon) : amount;
    }

    static float taken(ServerPlayer p, DamageSource src, float amount, Entity attacker) {
        return Classes.sub(p) > 0 ? kit(p).taken(p, key(p), src, amount, attacker) : amount;
    }

    static void tick(ServerPlayer p, int phase) {
        if (Classes.sub(p) > 0) kit(p).tick(p, key(p), phase);
    }

    static void stats(ServerPlayer p, boolean applied, int ticker) {
        int cls = ClassData.clamp(Classes.cls(p));
        String k = key(p);
        // Visits kits 1 to 12. The player's own kit gets the real applied flag and key once a
        // subclass is chosen. Every other kit, and the own kit while sub is 0, gets stats(p, "",
        // false): on every call when applied is false, otherwise only when ticker is a multiple of
        // 100. Example: with applied true, ticker 250 skips the others and ticker 300 switches
        // them all off.
        for (int c = 1; c < 13; c++) {
            if (c == cls && Classes.sub(p) > 0) KITS[c].stats(p, k, applied);
            else if (ticker % 100 == 0 || !applied) KITS[c].stats(p, "", false);
        }
    }

    // ---- saves -------------------------------------------------------------

    static int saveBonus(ServerPlayer p, int stat) {
        return Classes.sub(p) > 0 ? kit(p).saveBonus(p, key(p), stat) : 0;
    }

    static boolean saveAdvantage(ServerPlayer p, int stat, String cause) {
        return Classes.sub(p) > 0 && kit(p).saveAdvantage(p, key(p), stat, cause);
    }

    static int extraSaves(ServerPlayer p, int level) {
        return Classes.sub(p) > 0 ? kit(p).extraSaves(p, key(p), level) : 0;
    }

    static boolean rescueSave(ServerPlayer p, int stat) {
        return Classes.sub(p) > 0 && kit(p).rescueSave(p, key(p), stat);
    }

    static boolean rerollSave(ServerPlayer p, int stat) {
        return Classes.sub(p) > 0 && kit(p).rerollSave(p, key(p), stat);
    }

    static boolean fearless(ServerPlayer p) {
        return Classes.sub(p) > 0 && kit(p).fearless(p, key(p));
    }

    // ---- lifecycle --------------------------------------------------------

    static boolean cheatDeath(ServerPlayer p) {
        return Classes.sub(p) > 0 && kit(p).cheatDeath(p, key(p));
    }

    static void longRest(ServerPlayer p) {
        if (Classes.sub(p) > 0) kit(p).longRest(p, key(p));
    }

    static boolean shortRestPending(ServerPlayer p) {
        return Classes.sub(p) > 0 && kit(p).shortRestPending(p, key(p));
    }

    static String shortRest(ServerPlayer p) {
        return Classes.sub(p) > 0 ? kit(p).shortRest(p, key(p)) : "";
    }

    static int state(ServerPlayer p) {
        return Classes.sub(p) > 0 ? kit(p).state(p, key(p)) : 0;
    }

    // ---- Barbarian rage hooks ------------------------------------------------

    static void onRageStart(ServerPlayer p) {
        // The instanceof test limits the rage hooks to the Barbarian kit; for other classes they
        // do nothing.
        if (Classes.sub(p) > 0 && kit(p) instanceof BarbarianPaths b) b.onRageStart(p, key(p));
    }

    static void onRageEnd(ServerPlayer p) {
        if (Classes.sub(p) > 0 && kit(p) instanceof BarbarianPaths b) b.onRageEnd(p, key(p));
    }

    // ---- Rogue archetype hooks -----------------------------------------------

    static boolean sneakAdvantage(ServerPlayer p, LivingEntity target) {
        // These call RogueArchetypes statics directly, not kit(p), so the only gate here is sub >
        // 0, whatever the class.
        return Classes.sub(p) > 0 && RogueArchetypes.sneakAdvantage(p, target);
    }

    static int extraSneakDice(ServerPlayer p, LivingEntity target) {
        return Classes.sub(p) > 0 ? RogueArchetypes.extraSneakDice(p, target) : 0;
    }

    static float onSneakAttack(ServerPlayer p, LivingEntity target, float damage) {
        return Classes.sub(p) > 0 ? RogueArchetypes.onSneakAttack(p, target, damage) : damage;
    }
}
