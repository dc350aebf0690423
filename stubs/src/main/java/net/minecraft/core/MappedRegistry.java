// Stand-in for the game's MappedRegistry (the game isn't available here): a registry kept in maps.
// A defaulted registry answers unknown ids with its default entry (items: air). A registry may have
// a bootstrap class that registers its content; it is loaded on the first lookup.
package net.minecraft.core;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Unlike the game's registries, this one never freezes, so register works at any time; tag members
 * are plain strings resolved at each query rather than bound to holders when data packs load.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<String>> tags = new LinkedHashMap<>();
    private final Identifier defaultId;
    private final String bootstrapClass;
    private boolean bootstrapped;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null, null);
    }

    /** defaultId: the entry unknown ids give (or null); bootstrapClass: the class registering the content. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId, String bootstrapClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
    }

    /** Loads the content class on first use (a class already being loaded returns at once). */
    private void bootstrap() {
        if (bootstrapped || bootstrapClass == null) return;
        bootstrapped = true;
        try {
            // Content loads on the first lookup here, and a missing class is ignored; the game
            // fills its built-in registries in one bootstrap step at start.
            Class.forName(bootstrapClass, true, MappedRegistry.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // No content class: entries come only from explicit registration.
        }
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (!entryKey.registry().equals(key.identifier()))
            throw new IllegalArgumentException(entryKey + " is not for registry " + key);
        if (byId.containsKey(entryKey.identifier()))
            throw new IllegalStateException("Duplicate registration of " + entryKey);
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        byId.put(entryKey.identifier(), ref);
        byValue.putIfAbsent(value, ref);
        return ref;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Identifier getKey(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public T getValue(Identifier id) {
        bootstrap();
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultId != null) ref = byId.get(defaultId);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        bootstrap();
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return entryKey.registry().equals(key.identifier()) ? get(entryKey.identifier()) : Optional.empty();
    }

    @Override
    public boolean containsKey(Identifier id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public Stream<T> stream() {
        bootstrap();
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().toList().iterator();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        bootstrap();
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public void addToTag(TagKey<T> tag, String... entries) {
        Set<String> set = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        for (String e : entries) {
            boolean isTag = e.startsWith("#");
            Identifier id = Identifier.parse(isTag ? e.substring(1) : e);
            set.add((isTag ? "#" : "") + id);
        }
    }

    @Override
    public boolean isInTag(TagKey<T> tag, Identifier id) {
        return tag.registry().identifier().equals(key.identifier()) && isInTag(tag, id.toString(), new HashSet<>());
    }

    private boolean isInTag(TagKey<T> tag, String id, Set<TagKey<T>> seen) {
        if (!seen.add(tag)) return false;
        Set<String> entries = tags.get(tag);
        if (entries == null) return false;
        if (entries.contains(id)) return true;
        for (String e : entries)
            if (e.startsWith("#") && isInTag(new TagKey<>(tag.registry(), Identifier.parse(e.substring(1))), id, seen))
                return true;
        return false;
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
