// Stand-in for the Trinkets API's TrinketsApi (not available here): players' trinket attachments and the
// registered trinket predicates.
package eu.pb4.trinkets.api;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class TrinketsApi {
    private static final Map<Identifier, TrinketPredicate> PREDICATES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<LivingEntity, TrinketAttachment> ATTACHMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private TrinketsApi() {
    }

    /** Registers a predicate that slot types can name as a validator; the same id again replaces it. */
    public static void registerTrinketPredicate(Identifier id, TrinketPredicate predicate) {
        PREDICATES.put(id, predicate);
    }

    /**
     * True when the slot names no validator predicate, or when one of the registered predicates it names
     * accepts the stack.
     */
    public static boolean evaluatePredicates(ItemStack stack, TrinketSlotAccess access, LivingEntity entity) {
        var names = access.inventory().getSlotType().getValidatorPredicates();
        if (names.isEmpty()) return true;
        for (Identifier name : names) {
            TrinketPredicate predicate = PREDICATES.get(name);
            if (predicate != null && predicate.test(stack, access, entity)) return true;
        }
        return false;
    }

    /** The entity's trinket slots, made on first use; players have them, other entities get null. */
    public static TrinketAttachment getAttachment(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        return ATTACHMENTS.computeIfAbsent(entity, EntityTrinketAttachment::new);
    }

    /** The slot groups players have, by group name. */
    public static Map<String, SlotGroup> getPlayerSlots(Level level) {
        Map<String, Map<String, SlotType>> byGroup = new LinkedHashMap<>();
        for (SlotType slot : SlotType.getAllSlots(level).values())
            byGroup.computeIfAbsent(slot.getGroup(), g -> new LinkedHashMap<>()).put(slot.getName(), slot);
        Map<String, SlotGroup> groups = new LinkedHashMap<>();
        byGroup.forEach((name, slots) -> groups.put(name, new SlotGroup(name, slots)));
        return groups;
    }
}
