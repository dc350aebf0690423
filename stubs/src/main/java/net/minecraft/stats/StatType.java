// Stand-in for the game's StatType (the game isn't available here): a family of statistics, one per
// entry of a registry (custom stats: one per custom stat id).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;

public class StatType<T> {
    private final Registry<T> registry;
    private final Component displayName;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(Registry<T> registry, Component displayName) {
        this.registry = registry;
        this.displayName = displayName;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    /** The statistic of this family for the value (the same object on every call). */
    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
