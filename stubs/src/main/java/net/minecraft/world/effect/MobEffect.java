// Stand-in for the game's MobEffect (the game isn't available here): a kind of status effect with
// its category and colour. Subclasses give the per-tick work (MobEffects has the vanilla ones).
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** Instant effects act once when applied instead of every tick. */
    public boolean isInstantenous() {
        return false;
    }

    /** "effect.<namespace>.<path>" from the registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
            descriptionId = id == null ? "effect.unregistered" : id.toLanguageKey("effect");
        }
        return descriptionId;
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }

    /** Whether applyEffectTick runs on this tick, given the remaining duration. */
    public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) {
        return false;
    }

    /** The effect's work on one tick; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    /** The work of an instant effect. */
    public void applyInstantenousEffect(ServerLevel level, net.minecraft.world.entity.Entity source,
            net.minecraft.world.entity.Entity indirectSource, LivingEntity entity, int amplifier, double scale) {
        applyEffectTick(level, entity, amplifier);
    }
}
