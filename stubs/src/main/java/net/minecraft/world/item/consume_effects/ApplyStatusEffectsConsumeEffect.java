// Stand-in for the game's ApplyStatusEffectsConsumeEffect (the game isn't available here): gives the
// consumer status effects, all together with the given probability.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects, float probability) implements ConsumeEffect {
    static final Identifier TYPE = Identifier.withDefaultNamespace("apply_effects");
    static final MapCodec<ApplyStatusEffectsConsumeEffect> MAP_CODEC = new MapCodec<>() {
        private final MapCodec<List<MobEffectInstance>> list = MobEffectInstance.CODEC.listOf().fieldOf("effects");
        // In this stub the probability is read as any float, while the game's codec accepts only
        // values from 0 to 1 and rejects any others.
        private final MapCodec<Float> chance = Codec.FLOAT.optionalFieldOf("probability", 1.0f);

        @Override
        public <T> DataResult<ApplyStatusEffectsConsumeEffect> decode(DynamicOps<T> ops, T map) {
            return list.decode(ops, map).flatMap(e -> chance.decode(ops, map).map(p -> new ApplyStatusEffectsConsumeEffect(e, p)));
        }

        @Override
        public <T> DataResult<T> encode(ApplyStatusEffectsConsumeEffect value, DynamicOps<T> ops, T map) {
            return list.encode(value.effects(), ops, map).flatMap(m -> chance.encode(value.probability(), ops, m));
        }
    };

    public ApplyStatusEffectsConsumeEffect {
        effects = List.copyOf(effects);
    }

    @Override
    public Identifier getType() {
        return TYPE;
    }

    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        if (probability < 1.0f && level.getRandom().nextFloat() >= probability) return false;
        boolean any = false;
        for (MobEffectInstance effect : effects) any |= entity.addEffect(new MobEffectInstance(effect));
        return any;
    }
}
