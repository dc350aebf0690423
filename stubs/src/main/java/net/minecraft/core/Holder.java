// Stand-in for the game's Holder (the game isn't available here): a value, either registered (a
// Reference that knows its key and answers tag checks through its registry) or direct (no key, no tags).
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** The same entry: the same registered key, or for direct holders an equal value. */
    boolean is(Holder<T> other);

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean is(TagKey<T> tag) {
            return false;
        }

        @Override
        public boolean is(Holder<T> other) {
            return Objects.equals(value, other.value());
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /** A registered entry: made by its registry (Registry.registerForHolder), one per key. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;

        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return owner.isInTag(tag, key.identifier());
        }

        @Override
        public boolean is(Holder<T> other) {
            return other == this || other.unwrapKey().map(k -> k == key).orElse(false);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
