// Stand-in for the Trinkets API's SlotGroup (not available here): the slot types of one group, by name.
package eu.pb4.trinkets.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record SlotGroup(String name, Map<String, SlotType> slots) {
    public SlotGroup {
        slots = Collections.unmodifiableMap(new LinkedHashMap<>(slots));
    }
}
