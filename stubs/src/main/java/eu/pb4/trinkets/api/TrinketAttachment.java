// Stand-in for the Trinkets API's TrinketAttachment (not available here): all trinket inventories of one entity.
package eu.pb4.trinkets.api;

import net.minecraft.world.item.ItemStack;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public interface TrinketAttachment {
    /** The slot groups this entity has, by group name. */
    Map<String, SlotGroup> getGroups();

    /** group name -> slot name -> inventory. */
    Map<String, Map<String, TrinketInventory>> getInventory();

    /** The inventory of the slot with the "group/slot" id, or null. */
    TrinketInventory getInventory(String id);

    /** The first slot (by group, slot, index) whose stack is not empty and passes the test. */
    Optional<TrinketSlotAccess> findFirst(Predicate<ItemStack> test);
}
