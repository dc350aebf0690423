// Stand-in for DataFixerUpper's RecordCodecBuilder (not available here): builds a map codec for a record
// from its fields, each a MapCodec with the getter that reads it from the record.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function14;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        MapCodec<O> map = builder.apply(new Instance<>()).codec;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, O value) {
                return map.encode(value, ops, ops.emptyMap());
            }

            @Override
            public <T> DataResult<O> parse(DynamicOps<T> ops, T input) {
                return map.decode(ops, input);
            }
        };
    }

    /** The record's codec: every field is read in turn, and the first error fails the whole record. */
    private static <O> RecordCodecBuilder<O, O> of(List<RecordCodecBuilder<O, ?>> fields,
            Function<Object[], O> constructor) {
        MapCodec<O> map = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, T input) {
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> field = fields.get(i).codec.decode(ops, input);
                    // Decoding stops at the first failing field here, unlike DataFixerUpper, which
                    // still decodes the remaining fields and joins their error messages into one.
                    if (field.isError()) return DataResult.error(field.errorMessage().orElseThrow());
                    values[i] = field.result().orElse(null);
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<T> encode(O value, DynamicOps<T> ops, T input) {
                DataResult<T> out = DataResult.success(input);
                for (RecordCodecBuilder<O, ?> field : fields) out = out.flatMap(m -> field.encodeField(value, ops, m));
                return out;
            }
        };
        return new RecordCodecBuilder<>(map, Function.identity());
    }

    private <T> DataResult<T> encodeField(O value, DynamicOps<T> ops, T map) {
        return codec.encode(getter.apply(value), ops, map);
    }

    public static final class Instance<O> {
        /**
         * Only the fourteen-field group exists in this stub, while DataFixerUpper's Instance
         * offers group for one to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>
                P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14) {
            return new P14<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14));
        }
    }

    /** The fourteen fields of a record, waiting for its constructor. */
    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private P14(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance,
                Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O> f) {
            // The instance argument is ignored here, whereas in DataFixerUpper apply goes through
            // it to combine the field codecs.
            return of(fields, v -> f.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5],
                    (T7) v[6], (T8) v[7], (T9) v[8], (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }
}
