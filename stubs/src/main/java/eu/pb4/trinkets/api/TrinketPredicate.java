// Stand-in for the Trinkets API's trinket predicate (not available here): whether a stack may go into a slot.
package eu.pb4.trinkets.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface TrinketPredicate {
    boolean test(ItemStack stack, TrinketSlotAccess access, LivingEntity entity);
}
