// Stand-in for DataFixerUpper's Codec (not available here): encodes and decodes a value through DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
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

    /** A field that must be present. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                return ops.getMapValue(map, name).flatMap(value -> value == null
                        ? DataResult.<A>error("No key " + name + " in " + map)
                        : codec.parse(ops, value).mapError(e -> name + ": " + e));
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops, T map) {
                return codec.encodeStart(ops, value).flatMap(v -> ops.mergeToMap(map, name, v));
            }
        };
    }

    /** A field that may be missing: a missing key reads as empty, and empty is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, T map) {
                return ops.getMapValue(map, name).flatMap(value -> value == null
                        ? DataResult.success(Optional.<A>empty())
                        : codec.parse(ops, value).map(Optional::of));
            }

            @Override
            public <T> DataResult<T> encode(Optional<A> value, DynamicOps<T> ops, T map) {
                if (value.isEmpty()) return DataResult.success(map);
                return codec.encodeStart(ops, value.get()).flatMap(v -> ops.mergeToMap(map, name, v));
            }
        };
    }

    /** A list of values; the first element that fails fails the whole list. */
    default Codec<List<A>> listOf() {
        Codec<A> codec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    // DataFixerUpper's ListCodec encodes every element and joins all error
                    // messages; here the first failing element ends encoding with its message
                    // alone.
                    DataResult<T> r = codec.encodeStart(ops, a);
                    if (r.isError()) return DataResult.error(r.errorMessage().orElseThrow());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    for (T item : items) {
                        // On decoding, DataFixerUpper also reads every element, joins the errors
                        // and keeps the good elements as a partial result; here the first failure
                        // returns only its message.
                        DataResult<A> r = codec.parse(ops, item);
                        if (r.isError()) return DataResult.<List<A>>error(r.errorMessage().orElseThrow());
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    /**
     * Values of several kinds in one map: the key typeKey holds the kind (encoded with this codec),
     * the other keys are read by the kind's own map codec.
     */
    @SuppressWarnings("unchecked")
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> typeCodec = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, E value) {
                A kind = type.apply(value);
                MapCodec<E> fields = (MapCodec<E>) codec.apply(kind);
                return fields.encode(value, ops, ops.emptyMap()).flatMap(map -> typeCodec.encodeStart(ops, kind)
                        .flatMap(k -> ops.mergeToMap(map, typeKey, k)));
            }

            @Override
            public <T> DataResult<E> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValue(input, typeKey).flatMap(k -> k == null
                        ? DataResult.<E>error("Missing \"" + typeKey + "\" in " + input)
                        : typeCodec.parse(ops, k).flatMap(kind -> ((MapCodec<E>) codec.apply(kind)).decode(ops, input)));
            }
        };
    }
}
