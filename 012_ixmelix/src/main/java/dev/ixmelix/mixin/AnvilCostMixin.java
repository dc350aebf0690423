/*
 * Runs after the anvil has computed its result and level cost, and passes the cost through the
 * background rule for the menu's player, read through ItemCombinerMenuAccessor.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.Backgrounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fast Crafting: the Smithy Apprentice's anvil cost, set after createResult. */
@Mixin(AnvilMenu.class)
public abstract class AnvilCostMixin {
    @Inject(method = "createResult", at = @At("TAIL"), remap = false)
    private void dnd$smithyCost(CallbackInfo ci) {
        // Only server players have a background; the client keeps the cost the server sends.
        if (((ItemCombinerMenuAccessor) (Object) this).dnd$player() instanceof ServerPlayer sp) {
            AnvilMenu menu = (AnvilMenu) (Object) this;
            menu.setMaximumCost(Backgrounds.anvilCost(sp, menu.getCost()));
        }
    }
}
