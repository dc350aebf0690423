/*
 * Redirects the reads of the local player's experienceLevel where the HUD extracts the number
 * above the experience bar, so it shows the character's level.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.DndXpBar;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The XP bar's number: {@link DndXpBar#level} while {@link DndXpBar#active}. */
@Mixin(Gui.class)
public abstract class DndXpLevelMixin {
    @Redirect(method = "extractHotbarAndDecorations", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;experienceLevel:I", remap = false))
    private int dnd$level(LocalPlayer player) {
        return DndXpBar.active() ? DndXpBar.level() : player.experienceLevel;
    }
}
