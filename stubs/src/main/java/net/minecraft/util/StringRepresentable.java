// Stand-in for the game's StringRepresentable (the game isn't available here): an enum saved by its name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    /** Saves a constant under its serialized name; an unknown name is a decoding error. */
    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        return Codec.STRING.comapFlatMap(
                name -> Arrays.stream(all).filter(e -> e.getSerializedName().equals(name)).findFirst()
                        .map(DataResult::success).orElseGet(() -> DataResult.error("Unknown element name: " + name)),
                StringRepresentable::getSerializedName);
    }
}
