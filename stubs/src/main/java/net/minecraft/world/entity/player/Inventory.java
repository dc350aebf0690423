// Stand-in for the game's Inventory (not available here): 36 slots (0-8 the hotbar) with a selected
// slot; 36-39 are the armour slots (feet to head) and 40 the off hand, held by the player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS,
        EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};
    public final Player player;
    private final ItemStack[] items = new ItemStack[36];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length + EQUIPMENT.length;
    }

    public ItemStack getItem(int slot) {
        return slot < items.length ? items[slot] : player.getItemBySlot(EQUIPMENT[slot - items.length]);
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < items.length) items[slot] = stack;
        else player.setItemSlot(EQUIPMENT[slot - items.length], stack);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public ItemStack getSelectedItem() {
        return items[selected];
    }

    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        for (EquipmentSlot slot : EQUIPMENT) player.setItemSlot(slot, ItemStack.EMPTY);
    }

    /** Puts the stack in the first empty main slot; false when there is none. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) {
                items[i] = stack;
                return true;
            }
        }
        return false;
    }
}
