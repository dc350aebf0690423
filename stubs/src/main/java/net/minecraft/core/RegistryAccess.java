// Stand-in for the game's RegistryAccess (the game isn't available here): the registries of one
// world (one per server). It holds the loaded registries (damage types, pre-filled with the vanilla
// ones and their tags) and answers the built-in ones from BuiltInRegistries. The loaded registries
// are mutable: the host registers data-pack entries with Registry.register(lookupOrThrow(key), id, value)
// and tag members with addToTag.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess() {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        DamageTypes.bootstrap(damageTypes);
        registries.put(Registries.DAMAGE_TYPE, damageTypes);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<T>> key) {
        Registry<T> own = (Registry<T>) registries.get(key);
        return own != null ? Optional.of(own) : BuiltInRegistries.lookup(key);
    }

    @Override
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
        return lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
