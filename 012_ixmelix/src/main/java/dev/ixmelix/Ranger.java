/*
 * Ranger class hooks: resource pool sizes per level, the Tireless and Nature's Veil abilities on
 * slots 1 and 2, periodic passive effects, and a movement speed bonus. Other pips and slots are
 * passed to SubclassFeatures with class number 5, and the static level checks are exposed for
 * other classes to query.
 */
package dev.ixmelix;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

final class Ranger implements ClassKit {

    private static final Identifier MOD_ROVING = Identifier.fromNamespaceAndPath("dungeons_and_crafting",
            "ranger_roving");

    static boolean is(ServerPlayer p) { return Classes.is(p, 5); }

    /** Hunter's Mark die: d6, d10 from level 20. */
    static int markDie(ServerPlayer p) { return is(p) && Classes.level(p) >= 20 ? 10 : 6; }
    /** Precise Hunter from level 17. */
    static boolean preciseHunter(ServerPlayer p) { return is(p) && Classes.level(p) >= 17; }
    /** Relentless Hunter from level 13. */
    static boolean relentlessHunter(ServerPlayer p) { return is(p) && Classes.level(p) >= 13; }

    @Override
    public int resMax(ServerPlayer p, int pip, int level, int sub) {
        int wisMod = Math.max(1, Classes.mod(p, 4));
        // Pip 0 grows 2, 3, 4, 5, 6 at levels 1, 5, 9, 13 and 17; pips 1 and 2 are sized by the
        // clamped modifier once unlocked and are zero before that.
        return switch (pip) {
            case 0 -> level >= 17 ? 6 : level >= 13 ? 5 : level >= 9 ? 4 : level >= 5 ? 3 : 2;
            case 1 -> level >= 10 ? wisMod : 0; // Tireless
            case 2 -> level >= 14 ? wisMod : 0; // Nature's Veil
            default -> SubclassFeatures.resMax(p, 5, pip, level, sub);
        };
    }

    @Override
    public void ability(ServerPlayer player, int slot) {
        int level = Classes.level(player);
        if (slot == 1) { // Tireless: temp HP
            if (level < 10) {
                Classes.tell(player, "Tireless unlocks at level 10. (Favored Enemy: cast Hunter's Mark from your focus.)", 0xAAAAAA);
                return;
            }
            // The first argument to spendOrSay matches the pip numbers in resMax, 1 for Tireless
            // here and 2 for Nature's Veil below.
            if (!Classes.spendOrSay(player, 1, 1)) return;
            // Temporary HP is a d8 plus the modifier, at least 1, so a negative modifier cannot
            // make it zero.
            int tempHp = Math.max(1, Classes.d(player, 8) + Classes.mod(player, 4));
            Classes.tempHp(player, tempHp, 72000);
            IxmeLix.runFunction(player, "dnd:class/ranger/tireless");
            Classes.tell(player, "♥ Tireless: " + tempHp + " temporary hit points", 0xFF8A8A);
        } else if (slot == 2) { // Nature's Veil
            if (level < 14) { Classes.tell(player, "Nature's Veil unlocks at level 14.", 0xAAAAAA); return; }
            if (!Classes.spendOrSay(player, 2, 1)) return;
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 130, 0, false, false, true));
            IxmeLix.runFunction(player, "dnd:class/ranger/veil");
            Classes.tell(player, "☘ Nature's Veil: you fade into the wild (6 s)", 0x7FD1A8);
        } else {
            SubclassFeatures.ability(player, 5, slot);
        }
    }

    @Override
    public void tick(ServerPlayer p, int ticks) {
        int level = Classes.level(p);
        // Dolphin's Grace is reapplied every 20 ticks for 40, so it never lapses while in water.
        if (level >= 6 && ticks % 20 == 0 && p.isInWater())
            p.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 40, 0, true, false, false));
        if (level >= 18 && ticks % 10 == 0) { // Feral Senses: blindness lifted, invisible creatures nearby glow
            p.removeEffect(MobEffects.BLINDNESS);
            p.removeEffect(MobEffects.DARKNESS);
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(6), e -> e != p && e.isInvisible()))
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, true, false, false));
        }
    }

    @Override
    public void stats(ServerPlayer p, boolean mine) {
        // Roving adds a third of base speed from level 6 unless the chest slot holds heavy armor;
        // 0 clears the modifier under the same id.
        boolean roving = mine && Classes.level(p) >= 6
                && !Fighter.heavyArmor(p.getItemBySlot(EquipmentSlot.CHEST));
        IxmeLix.modifier(p, Attributes.MOVEMENT_SPEED, MOD_ROVING,
                roving ? 1.0 / 3.0 : 0, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }
}
