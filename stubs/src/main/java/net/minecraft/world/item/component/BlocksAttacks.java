// Stand-in for the game's BlocksAttacks (the game isn't available here): makes an item a shield (the
// minecraft:blocks_attacks component). Only the timing values are kept.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale) {
    public static final Codec<BlocksAttacks> CODEC = new Codec<>() {
        private final MapCodec<Float> delay = Codec.FLOAT.optionalFieldOf("block_delay_seconds", 0.0f);
        private final MapCodec<Float> scale = Codec.FLOAT.optionalFieldOf("disable_cooldown_scale", 1.0f);

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlocksAttacks value) {
            return delay.encode(value.blockDelaySeconds(), ops, ops.emptyMap())
                    .flatMap(m -> scale.encode(value.disableCooldownScale(), ops, m));
        }

        @Override
        public <T> DataResult<BlocksAttacks> parse(DynamicOps<T> ops, T input) {
            return delay.decode(ops, input).flatMap(d -> scale.decode(ops, input).map(s -> new BlocksAttacks(d, s)));
        }
    };
}
