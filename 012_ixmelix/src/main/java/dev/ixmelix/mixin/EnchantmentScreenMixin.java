/*
 * While a character level is set, reads of menu.costs and player.experienceLevel inside the
 * screen's two extract methods are redirected. Buttons and tooltips then show costs converted to
 * character levels and compare them with the character level. dnd$option is reset at the start of
 * each background pass and advanced on each costs read, so the level redirect knows which option
 * it is checking. Tooltip text keys are swapped, and cost lines are recoloured against the
 * player's real experience levels.
 */
package dev.ixmelix.mixin;

import dev.ixmelix.EnchantGate;
import dev.ixmelix.LevelData;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.EnchantmentScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.EnchantmentMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Enchanting by character level. While a character is in play ({@link EnchantGate#clientLevel} > 0),
 * the enchanting screen shows each option's cost as a character level and checks it against the
 * character level; otherwise the screen behaves as vanilla.
 */
@Mixin(EnchantmentScreen.class)
public abstract class EnchantmentScreenMixin {
    /** Index of the option being laid out this frame. */
    @Unique
    private int dnd$option;

    /**
     * A clientLevel of 0 or less means vanilla behaviour for every redirect below.
     */
    @Unique
    private static boolean dnd$active() {
        return EnchantGate.clientLevel > 0;
    }

    @Unique
    private static int[] dnd$asCharacterLevels(int[] cost) {
        int[] out = new int[cost.length];
        // Each cost goes through LevelData.levelForEnchant into a new array, so menu.costs itself
        // is left untouched.
        for (int i = 0; i < cost.length; i++) out[i] = LevelData.levelForEnchant(cost[i]);
        return out;
    }

    @Inject(method = "extractBackground", at = @At("HEAD"), remap = false)
    private void dnd$startOptions(GuiGraphicsExtractor g, int mx, int my, float partialTick, CallbackInfo ci) {
        // Starting at -1 makes the first costs read advance the counter to option 0. This holds
        // only if the background pass reads costs once per option, before that option's level
        // read.
        this.dnd$option = -1;
    }

    @Redirect(method = "extractBackground", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/world/inventory/EnchantmentMenu;costs:[I", remap = false))
    private int[] dnd$buttonCosts(EnchantmentMenu menu) {
        // The counter advances even when inactive, so its count stays aligned with the reads.
        this.dnd$option++;
        return dnd$active() ? dnd$asCharacterLevels(menu.costs) : menu.costs;
    }

    @Redirect(method = "extractBackground", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;experienceLevel:I", remap = false))
    private int dnd$buttonLevel(LocalPlayer player) {
        // For example, option index 2 needs an experience level of at least 3 before the character
        // level is compared at all.
        if (!dnd$active()) return player.experienceLevel;
        // The option still needs option+1 experience levels to spend; without them report -1
        // so the option reads as unaffordable, otherwise compare against the character level.
        return player.experienceLevel >= this.dnd$option + 1 ? EnchantGate.clientLevel : -1;
    }

    @Redirect(method = "extractRenderState", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/world/inventory/EnchantmentMenu;costs:[I", remap = false))
    private int[] dnd$tooltipCosts(EnchantmentMenu menu) {
        // This is the same conversion as the buttons use, but no counter is involved here.
        return dnd$active() ? dnd$asCharacterLevels(menu.costs) : menu.costs;
    }

    @Redirect(method = "extractRenderState", remap = false,
            at = @At(value = "FIELD", opcode = org.objectweb.asm.Opcodes.GETFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;experienceLevel:I", remap = false))
    private int dnd$tooltipLevel(LocalPlayer player) {
        // Tooltips compare against the character level alone, without the experience-level floor
        // that the buttons apply.
        return dnd$active() ? EnchantGate.clientLevel : player.experienceLevel;
    }

    @Redirect(method = "extractRenderState", remap = false,
            at = @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/network/chat/Component;translatable(Ljava/lang/String;[Ljava/lang/Object;)Lnet/minecraft/network/chat/MutableComponent;"))
    private MutableComponent dnd$requirementText(String key, Object[] args) {
        // The level requirement line names the character level instead.
        if (dnd$active() && "container.enchant.level.requirement".equals(key))
            return Component.translatable("dungeons_and_crafting.enchant.requirement", args);
        // Every other key, and this key when inactive, builds the vanilla component unchanged.
        return Component.translatable(key, args);
    }

    /** Colours a level cost line red when the player, outside creative, lacks the experience levels it names. */
    @Redirect(method = "extractRenderState", remap = false,
            at = @At(value = "INVOKE", remap = false, target = "Lnet/minecraft/network/chat/MutableComponent;withStyle(Lnet/minecraft/ChatFormatting;)Lnet/minecraft/network/chat/MutableComponent;"))
    private MutableComponent dnd$levelCostColor(MutableComponent text, ChatFormatting formatting) {
        if (dnd$active() && text.getContents() instanceof TranslatableContents tc
                && tc.getKey().startsWith("container.enchant.level.")) {
            // A ".one" key costs 1; otherwise the first Integer argument is used, and anything
            // else gives 0, which is never red.
            int cost = tc.getKey().endsWith(".one") ? 1
                    : tc.getArgs().length > 0 && tc.getArgs()[0] instanceof Integer i ? i : 0;
            LocalPlayer player = Minecraft.getInstance().player;
            // For example, a cost of 3 with 2 levels turns red; when it does, the incoming
            // formatting is discarded.
            if (player != null && !player.hasInfiniteMaterials() && player.experienceLevel < cost)
                return text.withStyle(ChatFormatting.RED);
        }
        // In every other case the vanilla formatting is applied.
        return text.withStyle(formatting);
    }
}
