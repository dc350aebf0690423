/*
 * Hooks the return of CrossbowItem.getChargeDuration so that Fighter can replace the vanilla
 * charge time for each shooter.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Fighter;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Crossbow Expert: lets Fighter adjust the crossbow's charge duration. */
@Mixin(CrossbowItem.class)
public abstract class CrossbowMixin {
    @Inject(method = "getChargeDuration", at = @At("RETURN"), cancellable = true, remap = false)
    private static void dnd$crossbowExpert(ItemStack crossbow, LivingEntity shooter, CallbackInfoReturnable<Integer> cir) {
        // Runs at RETURN, so the vanilla duration is passed in and whatever Fighter returns, even
        // an unchanged value, becomes the result.
        cir.setReturnValue(Fighter.crossbowCharge(shooter, cir.getReturnValueI()));
    }
}
