// Stand-in for the game's ItemCooldowns (the game isn't available here): a player's item cooldowns,
// per item id, counted in ticks of this object (tick() is called once per player tick).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ItemCooldowns {
    private final Map<Identifier, long[]> cooldowns = new HashMap<>();
    private long tickCount;

    /** The group a stack's cooldown is kept under: its item's id. */
    public Identifier getCooldownGroup(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0f) > 0.0f;
    }

    /** The share of the cooldown still to run, 0 when none. */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        long[] cd = cooldowns.get(getCooldownGroup(stack));
        if (cd == null) return 0.0f;
        float total = cd[1] - cd[0];
        float left = cd[1] - (tickCount + partialTick);
        return total <= 0 ? 0.0f : Math.max(0.0f, Math.min(1.0f, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cd -> cd[1] <= tickCount);
    }
}
