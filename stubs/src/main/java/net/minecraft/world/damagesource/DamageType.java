// Stand-in for the game's DamageType (the game isn't available here): a kind of damage, named by its
// message id (death messages are death.attack.<msgId>). Vanilla types are in DamageTypes; data packs
// register more in the world's RegistryAccess.
package net.minecraft.world.damagesource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public record DamageType(String msgId, float exhaustion) {
    /** Reads/writes {message_id, exhaustion} as in a data pack's damage_type file; other fields are ignored. */
    public static final Codec<DamageType> DIRECT_CODEC = new Codec<>() {
        private final com.mojang.serialization.MapCodec<String> msg = Codec.STRING.fieldOf("message_id");
        private final com.mojang.serialization.MapCodec<Float> ex = Codec.FLOAT.fieldOf("exhaustion");

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DamageType value) {
            return msg.encode(value.msgId(), ops, ops.emptyMap()).flatMap(m -> ex.encode(value.exhaustion(), ops, m));
        }

        @Override
        public <T> DataResult<DamageType> parse(DynamicOps<T> ops, T input) {
            return msg.decode(ops, input).flatMap(m -> ex.decode(ops, input).map(e -> new DamageType(m, e)));
        }
    };
}
