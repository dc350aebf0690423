// Stand-in for the Trinkets API's attachment implementation (not available here): keeps one
// TrinketInventory per registered slot type for an entity.
package eu.pb4.trinkets.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public final class EntityTrinketAttachment implements TrinketAttachment {
    private final LivingEntity entity;
    private final Map<String, Map<String, TrinketInventory>> inventory = new LinkedHashMap<>();

    public EntityTrinketAttachment(LivingEntity entity) {
        this.entity = entity;
        rebuild();
    }

    /**
     * Brings the inventories in line with the registered slot types: new types get an empty inventory,
     * changed ones are resized, and those no longer registered are removed. Worn stacks stay.
     */
    public synchronized void rebuild() {
        Map<String, SlotType> slots = SlotType.getAllSlots(entity.level());
        inventory.values().forEach(group -> group.values().removeIf(inv -> !slots.containsKey(inv.getSlotType().getId())));
        inventory.values().removeIf(Map::isEmpty);
        for (SlotType slot : slots.values()) {
            Map<String, TrinketInventory> group = inventory.computeIfAbsent(slot.getGroup(), g -> new LinkedHashMap<>());
            TrinketInventory inv = group.get(slot.getName());
            if (inv == null) group.put(slot.getName(), new TrinketInventory(slot, entity));
            else inv.setSlotType(slot);
        }
    }

    @Override
    public synchronized Map<String, SlotGroup> getGroups() {
        Map<String, SlotGroup> groups = new LinkedHashMap<>();
        inventory.forEach((name, slots) -> {
            Map<String, SlotType> types = new LinkedHashMap<>();
            slots.forEach((slot, inv) -> types.put(slot, inv.getSlotType()));
            groups.put(name, new SlotGroup(name, types));
        });
        return groups;
    }

    @Override
    public synchronized Map<String, Map<String, TrinketInventory>> getInventory() {
        Map<String, Map<String, TrinketInventory>> copy = new LinkedHashMap<>();
        inventory.forEach((group, slots) -> copy.put(group, new LinkedHashMap<>(slots)));
        return copy;
    }

    @Override
    public synchronized TrinketInventory getInventory(String id) {
        int slash = id.indexOf('/');
        if (slash < 0) return null;
        Map<String, TrinketInventory> group = inventory.get(id.substring(0, slash));
        return group == null ? null : group.get(id.substring(slash + 1));
    }

    @Override
    public synchronized Optional<TrinketSlotAccess> findFirst(Predicate<ItemStack> test) {
        for (Map<String, TrinketInventory> group : inventory.values())
            for (TrinketInventory inv : group.values())
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack stack = inv.getItem(i);
                    if (!stack.isEmpty() && test.test(stack)) return Optional.of(TrinketSlotAccess.of(inv, i));
                }
        return Optional.empty();
    }
}
