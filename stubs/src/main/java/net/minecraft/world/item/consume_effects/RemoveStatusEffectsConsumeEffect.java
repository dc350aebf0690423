// Stand-in for the game's RemoveStatusEffectsConsumeEffect (the game isn't available here): takes the
// listed status effects off the consumer. "effects" is one effect id or a list of ids.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record RemoveStatusEffectsConsumeEffect(HolderSet<MobEffect> effects) implements ConsumeEffect {
    static final Identifier TYPE = Identifier.withDefaultNamespace("remove_effects");
    static final MapCodec<RemoveStatusEffectsConsumeEffect> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<RemoveStatusEffectsConsumeEffect> decode(DynamicOps<T> ops, T map) {
            // In this stub the field decodes only as a single effect id or a list of ids, while
            // the game's codec for this field also accepts an effect tag written with a leading #.
            return ops.getMapValue(map, "effects").flatMap(value -> {
                if (value == null) return DataResult.error("No key effects in " + map);
                var holder = BuiltInRegistries.MOB_EFFECT.holderByNameCodec();
                DataResult<Holder<MobEffect>> one = holder.parse(ops, value);
                if (one.isSuccess()) return DataResult.success(new RemoveStatusEffectsConsumeEffect(HolderSet.direct(one.getOrThrow())));
                return holder.listOf().parse(ops, value)
                        .map(list -> new RemoveStatusEffectsConsumeEffect(HolderSet.direct(list)));
            });
        }

        @Override
        public <T> DataResult<T> encode(RemoveStatusEffectsConsumeEffect value, DynamicOps<T> ops, T map) {
            List<Holder<MobEffect>> list = value.effects().stream().toList();
            return BuiltInRegistries.MOB_EFFECT.holderByNameCodec().listOf().encodeStart(ops, list)
                    .flatMap(v -> ops.mergeToMap(map, "effects", v));
        }
    };

    @Override
    public Identifier getType() {
        return TYPE;
    }

    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        boolean any = false;
        for (Holder<MobEffect> effect : effects) any |= entity.removeEffect(effect);
        return any;
    }
}
