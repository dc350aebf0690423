// Stand-in for the game's DataComponentPatch (the game isn't available here): changes to an item's
// components: values to set and components to remove. The codec reads a map from component id to
// value ("!id" removes the component), e.g. {"minecraft:custom_name":"Bob","!minecraft:lore":{}}.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            T map = ops.emptyMap();
            for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.map.entrySet()) {
                DataComponentType type = e.getKey();
                if (type.isTransient()) continue;
                String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                DataResult<T> value = e.getValue().isPresent()
                        ? type.codec().encodeStart(ops, e.getValue().get()) : DataResult.success(ops.emptyMap());
                if (value.isError()) return value;
                map = ops.mergeToMap(map, e.getValue().isPresent() ? id : "!" + id, value.getOrThrow()).getOrThrow();
            }
            return DataResult.success(map);
        }

        @Override
        public <T> DataResult<DataComponentPatch> parse(DynamicOps<T> ops, T input) {
            DataResult<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            if (entries.isError()) return DataResult.error(entries.errorMessage().orElseThrow());
            Builder builder = builder();
            for (Pair<T, T> entry : entries.getOrThrow().toList()) {
                DataResult<String> key = ops.getStringValue(entry.getFirst());
                if (key.isError()) return DataResult.error(key.errorMessage().orElseThrow());
                String name = key.getOrThrow();
                boolean removed = name.startsWith("!");
                Identifier id = Identifier.tryParse(removed ? name.substring(1) : name);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                if (type == null) return DataResult.error("No component with type: '" + name + "'");
                if (removed) {
                    builder.remove(type);
                    continue;
                }
                if (type.isTransient()) return DataResult.error("Component " + id + " is not persistent");
                DataResult<String> failure = read(builder, type, ops, entry.getSecond());
                if (failure != null) return DataResult.error(failure.errorMessage().orElseThrow());
            }
            return DataResult.success(builder.build());
        }

        private <T, V> DataResult<String> read(Builder builder, DataComponentType<V> type, DynamicOps<T> ops, T value) {
            DataResult<V> decoded = type.codec().parse(ops, value);
            if (decoded.isError()) return DataResult.error("Failed to parse " + type + ": " + decoded.errorMessage().orElseThrow());
            builder.set(type, decoded.getOrThrow());
            return null;
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "DataComponentPatch" + map;
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
