// Stand-in for the game's CustomData (the game isn't available here): the free-form NBT of an item
// stack (the minecraft:custom_data component). It keeps its own copy; copyTag() gives a fresh copy.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class CustomData {
    /** A compound in any format (converted to NBT); an SNBT string is also accepted. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData value) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, value.tag.copy()));
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            DataResult<String> snbt = ops.getStringValue(input);
            try {
                Tag tag = snbt.isSuccess() ? net.minecraft.nbt.TagParser.parseCompoundFully(snbt.getOrThrow())
                        : ops.convertTo(NbtOps.INSTANCE, input);
                return tag instanceof CompoundTag c ? DataResult.success(of(c)) : DataResult.error("Not a compound: " + input);
            } catch (IllegalArgumentException e) {
                return DataResult.error(e.getMessage());
            }
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** The data holding a copy of the tag. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData c && c.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }
}
