/*
 * Routes four LivingEntity paths through Fighter: effect application, incoming damage, healing and
 * the totem check. Fighter can veto an effect, rewrite damage or healing amounts before vanilla
 * uses them, and save a server player whom no totem saved.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Fighter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Saving throws against effects, incoming damage and healing, and death defiance on
 * LivingEntity, all routed through {@link Fighter}.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntitySaveMixin {
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void dnd$saveVsEffect(MobEffectInstance instance, Entity source, CallbackInfoReturnable<Boolean> cir) {
        // Returning false at HEAD cancels the whole method, so the effect is never applied.
        if (Fighter.resistEffect((LivingEntity) (Object) this, instance, source)) cir.setReturnValue(false);
    }

    @ModifyVariable(method = "hurtServer", argsOnly = true, at = @At("HEAD"), remap = false)
    private float dnd$damage(float amount, ServerLevel level, DamageSource source) {
        // The amount is replaced before any vanilla damage handling reads it.
        return Fighter.onHurt((LivingEntity) (Object) this, source, amount);
    }

    @ModifyVariable(method = "heal", argsOnly = true, at = @At("HEAD"), remap = false)
    private float dnd$heal(float amount) {
        // Healing is rewritten the same way, before vanilla applies it.
        return Fighter.onHeal((LivingEntity) (Object) this, amount);
    }

    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true, remap = false)
    private void dnd$defyDeath(DamageSource source, CallbackInfoReturnable<Boolean> cir) {
        // Fighter is consulted only when vanilla found no totem and the entity is a server player;
        // a true result counts as saved.
        if (!cir.getReturnValueZ() && (Object) this instanceof ServerPlayer player && Fighter.defyDeath(player))
            cir.setReturnValue(true);
    }
}
