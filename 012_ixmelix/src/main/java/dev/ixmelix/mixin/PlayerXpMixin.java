/*
 * Hooks the start of Player.giveExperiencePoints, so the grant is counted before vanilla applies
 * it, and it is counted only for server-side players.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.IxmeLix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Taps every vanilla XP grant on the server and adds the positive amounts to
 * the player's "dnd.vxp" score.
 */
@Mixin(Player.class)
public abstract class PlayerXpMixin {
    @Inject(method = "giveExperiencePoints", at = @At("HEAD"), remap = false)
    private void dnd$countVanillaXp(int points, CallbackInfo ci) {
        // Zero and negative amounts are skipped, so the score only ever grows; the cast through
        // Object is needed because the mixin class is not a Player subtype at compile time.
        if (points > 0 && (Object) this instanceof ServerPlayer player) {
            IxmeLix.addScore(player, "dnd.vxp", points);
        }
    }
}
