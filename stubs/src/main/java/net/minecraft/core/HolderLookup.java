// Stand-in for the game's HolderLookup (the game isn't available here): finds registered entries by key.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The entry; a missing one throws IllegalStateException naming the key. */
    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    /** All registries of a world: built-in and loaded ones. */
    interface Provider {
        <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<T>> key);

        default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<T>> key) {
            return lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
        }

        /** Ops that read and write values of the given format and can resolve registry entries. */
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) {
            return RegistryOps.create(ops, this);
        }
    }
}
