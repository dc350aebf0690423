// Stand-in for the Trinkets API's SlotType (not available here): one kind of trinket slot, e.g.
// "offhand/spell_focus", with its base slot count and the predicates that decide what fits in it.
// The host registers the slot types its data defines; every player gets all registered slots.
package eu.pb4.trinkets.api;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SlotType {
    private static final Map<String, SlotType> SLOTS = Collections.synchronizedMap(new LinkedHashMap<>());

    private final String group;
    private final String name;
    private final int amount;
    private final List<Identifier> validatorPredicates;

    /** validatorPredicates name predicates registered with TrinketsApi; empty lets any stack in. */
    public SlotType(String group, String name, int amount, List<Identifier> validatorPredicates) {
        this.group = group;
        this.name = name;
        this.amount = amount;
        this.validatorPredicates = List.copyOf(validatorPredicates);
    }

    /** Adds (or replaces) a slot type; attachments pick it up on their next rebuild. */
    public static void register(SlotType slot) {
        SLOTS.put(slot.getId(), slot);
    }

    /** Every registered slot type by its "group/name" id. */
    public static Map<String, SlotType> getAllSlots(Level level) {
        synchronized (SLOTS) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(SLOTS));
        }
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    /** The slot count before modifiers. */
    public int getAmount() {
        return amount;
    }

    public List<Identifier> getValidatorPredicates() {
        return validatorPredicates;
    }

    public String getId() {
        return group + "/" + name;
    }

    @Override
    public String toString() {
        return getId();
    }
}
