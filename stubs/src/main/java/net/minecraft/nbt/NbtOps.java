// Stand-in for the game's NbtOps (the game isn't available here): lets codecs read and write tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf((byte) (value ? 1 : 0));
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error("Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error("Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public Tag emptyMap() {
        return new CompoundTag();
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, String key, Tag value) {
        if (!(map instanceof CompoundTag c)) return DataResult.error("Not a compound: " + map);
        CompoundTag out = c.copy();
        out.put(key, value);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Tag> getMapValue(Tag map, String key) {
        return map instanceof CompoundTag c ? DataResult.success(c.get(key)) : DataResult.error("Not a compound: " + map);
    }
}
