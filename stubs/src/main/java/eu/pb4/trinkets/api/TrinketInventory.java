// Stand-in for the Trinkets API's TrinketInventory (not available here): the stacks an entity wears in
// one slot type. Its size is the slot type's amount changed by the slot-count modifiers.
package eu.pb4.trinkets.api;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrinketInventory {
    private final LivingEntity entity;
    private SlotType slotType;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final List<ItemStack> stacks = new ArrayList<>();

    public TrinketInventory(SlotType slotType, LivingEntity entity) {
        this.slotType = slotType;
        this.entity = entity;
        resize();
    }

    public SlotType getSlotType() {
        return slotType;
    }

    /** Takes a changed definition of the same slot type and resizes to it. */
    void setSlotType(SlotType slotType) {
        this.slotType = slotType;
        resize();
    }

    public int getContainerSize() {
        return stacks.size();
    }

    public ItemStack getItem(int index) {
        return stacks.get(index);
    }

    public void setItem(int index, ItemStack stack) {
        stacks.set(index, stack);
    }

    /** Whether the slot type's predicates let the stack in at index (no predicates: anything fits). */
    public boolean canPlaceItem(int index, ItemStack stack) {
        return TrinketsApi.evaluatePredicates(stack, TrinketSlotAccess.of(this, index), entity);
    }

    public AttributeModifier getSlotCountModifier(Identifier id) {
        return modifiers.get(id);
    }

    /** A modifier with an id already present replaces the old one. */
    public void addSlotCountModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
        resize();
    }

    public void removeSlotCountModifier(Identifier id) {
        if (modifiers.remove(id) != null) resize();
    }

    /** Base amount, plus ADD_VALUE, plus base times ADD_MULTIPLIED_BASE, times (1 + each ADD_MULTIPLIED_TOTAL). */
    private int computeSize() {
        double base = slotType.getAmount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) {
            if (m.operation() == AttributeModifier.Operation.ADD_VALUE) value += m.amount();
            else if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        }
        for (AttributeModifier m : modifiers.values())
            if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1 + m.amount();
        return Math.max(0, (int) Math.round(value));
    }

    // Growing adds empty slots; shrinking drops the stacks in the slots that go away.
    private void resize() {
        int size = computeSize();
        while (stacks.size() < size) stacks.add(ItemStack.EMPTY);
        while (stacks.size() > size) stacks.remove(stacks.size() - 1);
    }

    @Override
    public String toString() {
        return "TrinketInventory[" + slotType.getId() + ", " + stacks + "]";
    }
}
