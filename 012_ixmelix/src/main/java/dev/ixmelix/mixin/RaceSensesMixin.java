/*
 * Client-side hook that can only widen which entities get an outline: it runs after vanilla's
 * glowing decision and turns false into true, never true into false.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.RaceClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Racial senses: makes an entity appear glowing when vanilla would not outline
 * it but {@link RaceClient#senses} says the player can sense it. The method is
 * patched at its return.
 */
@Mixin(Minecraft.class)
public abstract class RaceSensesMixin {
    /**
     * A RETURN injection with cancellable set lets the handler replace the value vanilla is about
     * to return.
     */
    @Inject(method = "shouldEntityAppearGlowing", at = @At("RETURN"), cancellable = true, remap = false)
    private void dnd$senses(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Reading vanilla's result first skips the senses lookup for entities that are already
        // outlined.
        if (!cir.getReturnValueZ() && RaceClient.senses(entity)) {
            cir.setReturnValue(true);
        }
    }
}
