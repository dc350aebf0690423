// Stand-in for the game's CrossbowItem (the game isn't available here).
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends Item {
    /** Charging takes 1.25 seconds. */
    public static final int DEFAULT_CHARGE_DURATION = 25;

    public CrossbowItem(Properties properties) {
        super(properties);
    }

    /** Ticks the shooter needs to charge this crossbow. */
    public static int getChargeDuration(ItemStack crossbow, LivingEntity shooter) {
        return DEFAULT_CHARGE_DURATION;
    }
}
