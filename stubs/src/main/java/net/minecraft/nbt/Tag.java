// Stand-in for the game's NBT Tag (the game isn't available here): one value of a saved tag tree.
// toString() gives the value as SNBT, the text form TagParser reads back.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    Tag copy();

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<Byte> asByte() {
        return asNumber().map(Number::byteValue);
    }

    default Optional<Integer> asInt() {
        return asNumber().map(Number::intValue);
    }

    default Optional<Boolean> asBoolean() {
        return asNumber().map(n -> n.byteValue() != 0);
    }

    default Optional<CompoundTag> asCompound() {
        return Optional.empty();
    }

    default Optional<ListTag> asList() {
        return Optional.empty();
    }

    default Optional<int[]> asIntArray() {
        return Optional.empty();
    }
}
