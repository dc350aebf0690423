// Stand-in for the game's Registry (the game isn't available here): entries by id, each in a
// registered Holder.Reference, plus tags (named sets of entries). MappedRegistry is the one
// implementation; Registry.register/registerForHolder add entries.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    /** The namespace of the keys of registries themselves. */
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    @Override
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or null. */
    Identifier getKey(T value);

    /** The value, or null (the default value in a defaulted registry such as items). */
    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    @Override
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    Stream<T> stream();

    /** The registered holder of a registered value, else a direct holder. */
    Holder<T> wrapAsHolder(T value);

    // ---- tags ----

    /**
     * Adds entries to a tag: "namespace:path" names an entry (it needn't be registered yet),
     * "#namespace:path" includes another tag of this registry.
     */
    void addToTag(TagKey<T> tag, String... entries);

    /** Whether the entry with this id is in the tag, directly or through included tags. */
    boolean isInTag(TagKey<T> tag, Identifier id);

    // ---- codecs ----

    /** Writes a holder as its id; an unknown id is a decoding error. */
    default Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> get(id).map(h -> DataResult.<Holder<T>>success(h))
                        .orElseGet(() -> DataResult.error("Unknown registry key in " + key() + ": " + id)),
                h -> h.unwrapKey().map(ResourceKey::identifier).orElseThrow(
                        () -> new IllegalStateException("Unregistered holder in " + key() + ": " + h)));
    }

    // ---- registration ----

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry) registry).register(ResourceKey.create((ResourceKey) registry.key(), id), value);
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }
}
