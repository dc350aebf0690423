// Stand-in for the game's DataComponentType (the game isn't available here): a kind of item stack
// data, registered by id in BuiltInRegistries.DATA_COMPONENT_TYPE; persistent ones have a codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
    private final Codec<T> codec;

    private DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** The codec, or null for a component that isn't saved. */
    public Codec<T> codec() {
        return codec;
    }

    public boolean isTransient() {
        return codec == null;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
        return id == null ? "[unregistered component]" : id.toString();
    }

    public static final class Builder<T> {
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            return new DataComponentType<>(codec);
        }
    }
}
