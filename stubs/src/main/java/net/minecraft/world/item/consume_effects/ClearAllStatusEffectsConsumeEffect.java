// Stand-in for the game's ClearAllStatusEffectsConsumeEffect (the game isn't available here): takes
// every status effect off the consumer, as milk does.
package net.minecraft.world.item.consume_effects;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record ClearAllStatusEffectsConsumeEffect() implements ConsumeEffect {
    public static final ClearAllStatusEffectsConsumeEffect INSTANCE = new ClearAllStatusEffectsConsumeEffect();
    static final Identifier TYPE = Identifier.withDefaultNamespace("clear_all_effects");
    static final MapCodec<ClearAllStatusEffectsConsumeEffect> MAP_CODEC = MapCodec.unit(INSTANCE);

    @Override
    public Identifier getType() {
        return TYPE;
    }

    @Override
    public boolean apply(Level level, ItemStack stack, LivingEntity entity) {
        return entity.removeAllEffects();
    }
}
