/*
 * Hooks two LivingEntity movement checks at their start and forces them to report true when a
 * class feature applies. In every other case the vanilla result stands.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Monk;
import dev.ixmelix.RangerConclaves;
import dev.ixmelix.RogueArchetypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Monk water walking and ranger lava walking let an entity stand on fluids. */
@Mixin(LivingEntity.class)
public abstract class FluidWalkMixin {
    /**
     * Setting a return value on this cancellable head injection skips the vanilla fluid check. It
     * therefore only runs when neither feature applies.
     */
    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnd$waterWalk(FluidState state, CallbackInfoReturnable<Boolean> cir) {
        // The double cast is needed because the mixin class is not a LivingEntity subtype at
        // compile time. At runtime this is the target entity.
        LivingEntity self = (LivingEntity) (Object) this;
        // Either feature is enough. Short-circuiting means lavaWalk is not called when waterWalk
        // already returned true.
        if (Monk.waterWalk(self, state) || RangerConclaves.lavaWalk(self, state))
            cir.setReturnValue(true);
    }

    /** Rogue archetype climbing: treats the entity as on a climbable block. */
    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnd$climb(CallbackInfoReturnable<Boolean> cir) {
        // Same pattern as above: a true result replaces the vanilla climbable check, and false
        // leaves it untouched.
        if (RogueArchetypes.climbs((LivingEntity) (Object) this))
            cir.setReturnValue(true);
    }
}
