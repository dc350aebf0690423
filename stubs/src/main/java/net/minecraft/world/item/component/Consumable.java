// Stand-in for the game's Consumable (the game isn't available here): makes an item eatable/drinkable
// (the minecraft:consumable component): how long it takes and what happens when it is consumed.
// Animation, sound and particles are not kept.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.Level;

public record Consumable(float consumeSeconds, List<ConsumeEffect> onConsumeEffects) {
    public static final float DEFAULT_CONSUME_SECONDS = 1.6f;

    public static final Codec<Consumable> CODEC = new Codec<>() {
        private final MapCodec<Float> seconds = Codec.FLOAT.optionalFieldOf("consume_seconds", DEFAULT_CONSUME_SECONDS);
        private final MapCodec<List<ConsumeEffect>> effects = ConsumeEffect.CODEC.listOf()
                .optionalFieldOf("on_consume_effects", List.of());

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Consumable value) {
            return seconds.encode(value.consumeSeconds(), ops, ops.emptyMap())
                    .flatMap(m -> effects.encode(value.onConsumeEffects(), ops, m));
        }

        @Override
        public <T> DataResult<Consumable> parse(DynamicOps<T> ops, T input) {
            return seconds.decode(ops, input).flatMap(s -> effects.decode(ops, input).map(e -> new Consumable(s, e)));
        }
    };

    public Consumable {
        onConsumeEffects = List.copyOf(onConsumeEffects);
    }

    public static Consumable defaultFood() {
        return new Consumable(DEFAULT_CONSUME_SECONDS, List.of());
    }

    /** Runs the consume effects on the entity and uses up one of the stack; gives back what remains. */
    public ItemStack onConsume(Level level, LivingEntity entity, ItemStack stack) {
        for (ConsumeEffect effect : onConsumeEffects) effect.apply(level, stack, entity);
        stack.shrink(1);
        return stack;
    }
}
