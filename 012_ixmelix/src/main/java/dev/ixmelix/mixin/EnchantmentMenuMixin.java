/*
 * Redirects the reads of player.experienceLevel in the enchanting table's button click, so the
 * server checks an option's requirement against EnchantGate.requirementLevel. Paying for the
 * enchantment stays vanilla.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.EnchantGate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.EnchantmentMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The server half of the enchanting gate: the level that clickMenuButton checks. */
@Mixin(EnchantmentMenu.class)
public abstract class EnchantmentMenuMixin {
    @Redirect(method = "clickMenuButton", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/world/entity/player/Player;experienceLevel:I", remap = false))
    private int dnd$requirementLevel(Player player) {
        return EnchantGate.requirementLevel(player);
    }
}
