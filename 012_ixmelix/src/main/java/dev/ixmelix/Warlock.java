/*
 * Keeps pact slots as per-level scores, dnd.slot1 through dnd.slot9 against dnd.max1 through
 * dnd.max9. A short rest refills every missing slot, while the level-gated ability refills up to
 * half the total maximum. The dnd.arcana bitmask is cleared on long rest and turned into an
 * available count in tick. Every feature check goes through opt, which feeds damage in dealt, save
 * advantage, periodic effects in tick and attribute modifiers in stats. The static vigor map is
 * shared across players by UUID; tick fills it and forget drops an entry.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Warlock (pact magic): short-rest magic slots, invocations, pact boon, eldritch mind, mystical arcanum. */
final class Warlock implements ClassKit {

    private static Identifier dnd(String path) {
        return Identifier.fromNamespaceAndPath("dungeons_and_crafting", path);
    }

    /**
     * Both the class check and the option lookup in the packed dnd.opts score must hold, so a
     * player failing Classes.is always gets false whatever the score contains.
     */
    static boolean opt(ServerPlayer p, String key) {
        return Classes.is(p, 7) && ClassData.hasOpt(Classes.score(p, "dnd.opts"), 7, key);
    }
    private static final Identifier MOD_BLADE_SPEED = dnd("warlock_thirsting_blade");
    private static final Identifier MOD_LEAP        = dnd("warlock_otherworldly_leap");

    /** Fiendish Vigor: ticks carried out of combat toward the temp-HP award. */
    private static final Map<UUID, Integer> vigor = new HashMap<>();
    /**
     * Dropping the entry makes the next accumulation start from zero; callers outside this class
     * decide when that happens.
     */
    static void forget(UUID id) { vigor.remove(id); }

    /** True if any pact slot is below its max. */
    static boolean pactSlotsMissing(ServerPlayer p) {
        for (int lv = 1; lv <= 9; lv++)
            if (Classes.score(p, "dnd.slot" + lv) < Classes.score(p, "dnd.max" + lv)) return true;
        return false;
    }

    /** Restores up to budget pact slots, lowest levels first; returns how many were restored. */
    static int restorePactSlots(ServerPlayer p, int budget) {
        // Walks levels upward until the budget runs out. For example, budget 3 with level 1 at 1
        // of 2 and level 2 at 0 of 2 gives level 1 one slot and level 2 two slots, and returns 3.
        int left = budget, regained = 0;
        for (int lv = 1; lv <= 9 && left > 0; lv++) {
            int max = Classes.score(p, "dnd.max" + lv);
            int cur = Classes.score(p, "dnd.slot" + lv);
            // If a current count exceeds its max, gain goes negative and the gain > 0 guard leaves
            // that level untouched.
            int gain = Math.min(max - cur, left);
            if (gain > 0) { Classes.set(p, "dnd.slot" + lv, cur + gain); left -= gain; regained += gain; }
        }
        return regained;
    }

    /** Mystical Arcanum unlocked count by level (0, 6th, 7th, 8th, 9th). */
    private static int arcanaUnlocked(int level) {
        // For example, level 14 passes the 13 test but not the 15 test, so it returns 2.
        return level >= 17 ? 4 : level >= 15 ? 3 : level >= 13 ? 2 : level >= 11 ? 1 : 0;
    }

    @Override public int resMax(ServerPlayer p, int resKey, int level, int sub) {
        return switch (resKey) {
            case 0 -> level >= 2 ? 1 : 0;            // magical cunning
            case 1 -> arcanaUnlocked(level);          // mystical arcanum
            default -> SubclassFeatures.resMax(p, 7, resKey, level, sub);
        };
    }

    @Override public boolean shortRestPending(ServerPlayer p) { return pactSlotsMissing(p); }
    @Override public String shortRest(ServerPlayer p) {
        // The Integer.MAX_VALUE budget refills every missing slot. The label is empty when nothing
        // came back.
        return restorePactSlots(p, Integer.MAX_VALUE) > 0 ? "pact slots" : "";
    }
    @Override public void longRest(ServerPlayer p) {
        Classes.set(p, "dnd.arcana", 0);             // used-arcana mask resets on long rest
    }

    @Override public void ability(ServerPlayer p, int n) {
        if (n == 1) {
            if (Classes.level(p) < 2) { Classes.tell(p, "Magical Cunning unlocks at level 2.", 0xAAAAAA); return; }
            if (!pactSlotsMissing(p)) { Classes.tell(p, "Your pact slots are already full.", 0xAAAAAA); return; }
            // The resource is spent only after both guards pass, so a refused use costs nothing.
            if (!Classes.spendOrSay(p, 0, 1)) return;
            int total = 0;
            for (int lv = 1; lv <= 9; lv++) total += Classes.score(p, "dnd.max" + lv);
            // The budget is half the summed maxima, rounded up. A total of 5 gives (5 + 1) / 2 =
            // 3; from level 20 on, the budget is unlimited.
            int restored = restorePactSlots(p, Classes.level(p) >= 20 ? Integer.MAX_VALUE : (total + 1) / 2);
            IxmeLix.runFunction(p, "dnd:class/warlock/cunning");
            Classes.tell(p, "\u269d Magical Cunning: " + restored + " pact slot" + (restored == 1 ? "" : "s") + " back", 0xC9A0FF);
            return;
        }
        SubclassFeatures.ability(p, 7, n);
    }

    @Override public float dealt(ServerPlayer p, LivingEntity target, DamageSource src, float damage, boolean melee) {
        if (melee && Fighter.isMeleeWeapon(p.getMainHandItem())) {
            // Math.max keeps a negative modifier from lowering damage.
            if (opt(p, "pact_of_the_blade")) damage += Math.max(0, Classes.mod(p, 5));     // CHA mod
            // Classes.d is called twice, and the two results are used separately: one is added to
            // damage and the other is passed to heal.
            if (opt(p, "lifedrinker")) { damage += Classes.d(p, 6); p.heal(Classes.d(p, 6)); }
        }
        return damage;
    }

    @Override public boolean saveAdvantage(ServerPlayer p, int ability, String type) {
        return ability == 2 && "concentration".equals(type) && opt(p, "eldritch_mind"); // CON saves
    }

    @Override public void tick(ServerPlayer p, int t) {
        int level = Classes.level(p);
        if (t % 20 == 0) {                            // available arcana = unlocked minus used bits (6..9)
            int used = 0, mask = Classes.score(p, "dnd.arcana");
            // A set bit counts as used only below 6 plus the unlocked count. At level 13 two
            // arcana are unlocked, so only bits 6 and 7 count. A mask with bits 6 and 8 set gives
            // 2 - 1 = 1 available.
            for (int bit : new int[]{6, 7, 8, 9}) {
                if (bit < 6 + arcanaUnlocked(level) && ((mask >> bit) & 1) == 1) used++;
            }
            Classes.setRes(p, 1, arcanaUnlocked(level) - used);
        }
        if (t % 10 == 0) {
            if (opt(p, "armor_of_shadows")) Classes.set(p, "dnd.marmor", 1);
            int light = p.level().getMaxLocalRawBrightness(p.blockPosition());
            // This runs every 10 ticks and grants 260 ticks of night vision, so the effect never
            // lapses while light stays below 8.
            if (opt(p, "devils_sight")) {
                p.removeEffect(MobEffects.DARKNESS);
                p.removeEffect(MobEffects.BLINDNESS);
                if (light < 8) p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, true, false, false));
            }
            // These 40-tick effects are reapplied every 10 ticks, so they last while the player
            // stays in water and fade shortly after leaving it.
            if (opt(p, "gift_of_the_depths") && p.isInWater()) {
                p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 40, 0, true, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 40, 0, true, false, false));
            }
            if (opt(p, "one_with_shadows") && p.isShiftKeyDown() && light <= 7)
                p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 30, 0, true, false, false));
            // Glowing lasts 15 ticks and is refreshed every 10, so invisible entities within 6
            // blocks keep glowing only while they stay in range.
            if (opt(p, "witch_sight"))
                for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                        p.getBoundingBox().inflate(6), x -> x != p && x.isInvisible()))
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, true, false, false));
        }
        if (opt(p, "fiendish_vigor") && t % 20 == 0) {
            // Combat or any absorption already present resets progress. The early return ends the
            // tick, and nothing follows it.
            if (Fighter.inCombat(p) || p.getAbsorptionAmount() > 0) { vigor.remove(p.getUUID()); return; }
            // Each 20-tick check adds 20, so the award comes after 1200 uninterrupted ticks. It
            // grants 12 temporary hit points for 72000 ticks, and the counter restarts.
            if (vigor.merge(p.getUUID(), 20, Integer::sum) >= 60 * 20) {
                vigor.remove(p.getUUID());
                Classes.tempHp(p, 12, 60 * 60 * 20);
                Classes.tell(p, "\u269d Fiendish Vigor: 12 temporary hit points", 0xC9A0FF);
            }
        }
    }

    @Override public void stats(ServerPlayer p, boolean active) {
        // Devouring blade takes priority over thirsting blade, adding 100% or 50% of base attack
        // speed. The value is 0 whenever the active flag is false or the main hand fails
        // Fighter.isMeleeWeapon.
        IxmeLix.modifier(p, Attributes.ATTACK_SPEED, MOD_BLADE_SPEED,
                active && Fighter.isMeleeWeapon(p.getMainHandItem())
                        ? (opt(p, "devouring_blade") ? 1.0 : opt(p, "thirsting_blade") ? 0.5 : 0) : 0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        // Jump strength gains 25% of its base only while the active flag is true.
        IxmeLix.modifier(p, Attributes.JUMP_STRENGTH, MOD_LEAP,
                active && opt(p, "otherworldly_leap") ? 0.25 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
