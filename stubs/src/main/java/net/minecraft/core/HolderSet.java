// Stand-in for the game's HolderSet (the game isn't available here): a fixed list of holders.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Only direct lists exist here; the game's HolderSet can also be a named set that follows a tag.
 */
public final class HolderSet<T> implements Iterable<Holder<T>> {
    private final List<Holder<T>> contents;

    private HolderSet(List<Holder<T>> contents) {
        this.contents = List.copyOf(contents);
    }

    @SafeVarargs
    public static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new HolderSet<>(List.of(holders));
    }

    public static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new HolderSet<>(List.copyOf(holders));
    }

    public Stream<Holder<T>> stream() {
        return contents.stream();
    }

    @Override
    public Iterator<Holder<T>> iterator() {
        return contents.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HolderSet<?> s && s.contents.equals(contents);
    }

    @Override
    public int hashCode() {
        return contents.hashCode();
    }

    @Override
    public String toString() {
        return "HolderSet" + contents;
    }
}
