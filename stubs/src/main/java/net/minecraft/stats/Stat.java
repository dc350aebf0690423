// Stand-in for the game's Stat (the game isn't available here): one statistic a player counts.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** "<type id>:<value id>" with dots, e.g. minecraft.custom:minecraft.time_since_rest. */
    public String getName() {
        Identifier typeId = net.minecraft.core.registries.BuiltInRegistries.STAT_TYPE.getKey(type);
        Identifier valueId = type.getRegistry().getKey(value);
        return (typeId == null ? "?" : typeId.toLanguageKey()) + ":" + (valueId == null ? String.valueOf(value) : valueId.toLanguageKey());
    }

    @Override
    public String toString() {
        return "Stat{name=" + getName() + "}";
    }
}
