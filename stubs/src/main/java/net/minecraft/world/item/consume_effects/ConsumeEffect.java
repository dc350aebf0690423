// Stand-in for the game's ConsumeEffect (the game isn't available here): something that happens when
// an item is consumed. The codec dispatches on "type": minecraft:apply_effects,
// minecraft:remove_effects and minecraft:clear_all_effects.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface ConsumeEffect {
    Map<Identifier, MapCodec<? extends ConsumeEffect>> TYPES = Map.of(
            ApplyStatusEffectsConsumeEffect.TYPE, ApplyStatusEffectsConsumeEffect.MAP_CODEC,
            RemoveStatusEffectsConsumeEffect.TYPE, RemoveStatusEffectsConsumeEffect.MAP_CODEC,
            ClearAllStatusEffectsConsumeEffect.TYPE, ClearAllStatusEffectsConsumeEffect.MAP_CODEC);

    Codec<ConsumeEffect> CODEC = Identifier.CODEC.comapFlatMap(
                    id -> TYPES.containsKey(id) ? DataResult.success(id) : DataResult.<Identifier>error("Unknown consume effect type: " + id),
                    id -> id)
            .dispatch("type", ConsumeEffect::getType, TYPES::get);

    Identifier getType();

    /** Applies the effect to the entity that consumed the stack; true when something happened. */
    boolean apply(Level level, ItemStack stack, LivingEntity entity);
}
