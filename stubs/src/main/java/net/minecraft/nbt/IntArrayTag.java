// Stand-in for the game's IntArrayTag (the game isn't available here): an array of ints.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Optional;

/**
 * Unlike the game's int array tag, which is a collection tag with size, get and add, this one
 * exposes only the raw array.
 */
public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public Optional<int[]> asIntArray() {
        return Optional.of(data);
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]);
        return out.append(']').toString();
    }
}
