/*
 * Lets Fighter force critical hits and reshape attack strength for server players, while clients
 * keep the vanilla results.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Fighter;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Player side of critical hits and attack strength. */
@Mixin(Player.class)
public abstract class PlayerCritMixin {

    /** Lets Fighter force a critical hit on the server, and tells it when one happens. */
    @Inject(method = "canCriticalAttack", at = @At("RETURN"), cancellable = true, remap = false)
    private void dnd$fighterCrit(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof ServerPlayer sp) {
            // A vanilla crit short-circuits forceCrit, but onCrit still runs for every crit,
            // vanilla or forced.
            boolean crit = cir.getReturnValueZ() || Fighter.forceCrit(sp, target);
            if (crit) { cir.setReturnValue(true); Fighter.onCrit(sp); }
        }
    }

    /** Lets Fighter reshape the attack-strength scale that attack reads. */
    @Redirect(method = "attack", remap = false,
        at = @At(value = "INVOKE", remap = false,
            target = "Lnet/minecraft/world/entity/player/Player;getAttackStrengthScale(F)F"))
    private float dnd$peerlessAim(Player player, float tickDelta) {
        float scale = player.getAttackStrengthScale(tickDelta);
        // Only the value that attack reads is reshaped; other callers of getAttackStrengthScale
        // are unaffected, and clients get the vanilla scale.
        return player instanceof ServerPlayer sp ? Fighter.attackStrength(sp, scale) : scale;
    }
}
