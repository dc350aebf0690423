// Stand-in for the Trinkets API's TrinketSlotAccess (not available here): one slot of one trinket inventory.
package eu.pb4.trinkets.api;

import net.minecraft.world.item.ItemStack;

public interface TrinketSlotAccess {
    TrinketInventory inventory();

    int index();

    default ItemStack get() {
        return inventory().getItem(index());
    }

    default void set(ItemStack stack) {
        inventory().setItem(index(), stack);
    }

    static TrinketSlotAccess of(TrinketInventory inventory, int index) {
        record Access(TrinketInventory inventory, int index) implements TrinketSlotAccess {
        }
        return new Access(inventory, index);
    }
}
