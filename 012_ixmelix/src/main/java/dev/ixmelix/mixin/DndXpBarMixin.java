/*
 * Redirects the read of the local player's experienceProgress while the experience bar's
 * background is extracted, so the bar fills with the character's level progress.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.client.DndXpBar;

import net.minecraft.client.gui.contextualbar.ExperienceBarRenderer;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** The XP bar's fill: {@link DndXpBar#progress} while {@link DndXpBar#active}. */
@Mixin(ExperienceBarRenderer.class)
public abstract class DndXpBarMixin {
    @Redirect(method = "extractBackground", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;experienceProgress:F", remap = false))
    private float dnd$progress(LocalPlayer player) {
        return DndXpBar.active() ? DndXpBar.progress() : player.experienceProgress;
    }
}
