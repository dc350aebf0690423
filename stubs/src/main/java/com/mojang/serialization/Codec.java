// Stand-in for DataFixerUpper's Codec (not available here): encodes and decodes a value through DynamicOps.
package com.mojang.serialization;

import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = of(DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Boolean> BOOL = of(DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = of(DynamicOps::createInt, Codec::readInt);
    Codec<Float> FLOAT = of(DynamicOps::createFloat, Codec::readFloat);

    /** How a primitive codec writes and reads one value, for any format. */
    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    private static <T> DataResult<Integer> readInt(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::intValue);
    }

    private static <T> DataResult<Float> readFloat(DynamicOps<T> ops, T input) {
        return ops.getNumberValue(input).map(Number::floatValue);
    }

    private static <A> Codec<A> of(Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
                return DataResult.success(writer.write(ops, value));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return reader.read(ops, input);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return base.encodeStart(ops, from.apply(value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> to.apply(a).map(s -> (S) s));
            }
        };
    }

    /** A field that may be missing: a missing key reads as the default, and the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return ops.getMapValue(map, name)
                        .flatMap(value -> value == null ? DataResult.success(defaultValue) : codec.parse(ops, value));
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map) {
                if (Objects.equals(value, defaultValue)) return DataResult.success(map);
                return codec.encodeStart(ops, value).flatMap(v -> ops.mergeToMap(map, name, v));
            }
        };
    }
}
