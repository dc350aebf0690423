// Stand-in for the Trinkets API's SlotType (not available here): one kind of trinket slot, e.g.
// "offhand/spell_focus", with its base slot count and the predicates that decide what fits in it.
// The host registers, through load, the slot types its data gives to players; every player gets all
// registered slots.
package eu.pb4.trinkets.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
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

    /**
     * Reads the Trinkets data, keyed by path under data/trinkets without ".json". Each slot that an
     * "entities/<name>" file ({"entities": [...], "slots": ["group/name", ...]}) gives to the player
     * and that a "slots/<group>/<name>" file defines ({"amount": n, "validator_predicates": [...]};
     * amount 1 and no predicates when left out) is registered.
     */
    public static void load(Map<String, JsonObject> data) {
        Identifier player = Identifier.withDefaultNamespace("player");
        for (Map.Entry<String, JsonObject> file : data.entrySet()) {
            if (!file.getKey().startsWith("entities/")) continue;
            boolean players = false;
            for (JsonElement entity : file.getValue().getAsJsonArray("entities")) players |= Identifier.parse(entity.getAsString()).equals(player);
            if (!players) continue;
            for (JsonElement slot : file.getValue().getAsJsonArray("slots")) {
                String id = slot.getAsString();
                JsonObject def = data.get("slots/" + id);
                if (def == null) continue;
                List<Identifier> predicates = new ArrayList<>();
                if (def.has("validator_predicates"))
                    for (JsonElement name : def.getAsJsonArray("validator_predicates")) predicates.add(Identifier.parse(name.getAsString()));
                register(new SlotType(id.substring(0, id.indexOf('/')), id.substring(id.indexOf('/') + 1),
                        def.has("amount") ? def.get("amount").getAsInt() : 1, predicates));
            }
        }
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
