// Stand-in for the game's NbtOps (the game isn't available here): lets codecs read and write tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Writes a list made up only of ints as an int array, as the game does. A list of bytes or of
 * longs stays a plain list here, where the game turns those into byte and long arrays.
 */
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
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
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
    public Tag createList(Stream<Tag> values) {
        List<Tag> all = values.toList();
        // A list of ints is written as an int array, as the game does.
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof IntTag))
            return new IntArrayTag(all.stream().mapToInt(t -> ((IntTag) t).value()).toArray());
        return new ListTag(all);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a)
            return DataResult.success(java.util.Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        return DataResult.error("Not a list: " + input);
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

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error("Not a compound: " + input);
        return DataResult.success(c.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
    }

    @Override
    public <U> U convertTo(DynamicOps<U> out, Tag input) {
        if (out == this) return (U) input;
        if (input instanceof StringTag s) return out.createString(s.value());
        if (input instanceof ByteTag b) return out.createByte(b.value());
        if (input instanceof ShortTag s) return out.createShort(s.value());
        if (input instanceof IntTag i) return out.createInt(i.value());
        if (input instanceof LongTag l) return out.createLong(l.value());
        if (input instanceof FloatTag f) return out.createFloat(f.value());
        if (input instanceof DoubleTag d) return out.createDouble(d.value());
        if (input instanceof CompoundTag c) {
            U map = out.emptyMap();
            for (Map.Entry<String, Tag> e : c.entrySet())
                map = out.mergeToMap(map, e.getKey(), convertTo(out, e.getValue())).getOrThrow();
            return map;
        }
        return out.createList(getStream(input).getOrThrow().map(t -> convertTo(out, t)));
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
