// Stand-in for the game's Stats (the game isn't available here): the custom statistics (ids in
// BuiltInRegistries.CUSTOM_STAT) and the stat type that holds them.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = Registry.register(BuiltInRegistries.STAT_TYPE,
            Identifier.withDefaultNamespace("custom"),
            new StatType<>(BuiltInRegistries.CUSTOM_STAT, Component.translatable("stat_type.minecraft.custom")));
    public static final Identifier TIME_SINCE_REST = makeCustomStat("time_since_rest");

    private Stats() {
    }

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
        CUSTOM.get(id);
        return id;
    }
}
