/*
 * Works out a client-side darkvision level and grey level each tick from the light at the player's
 * eyes, easing both toward a target. key() reads the HUD data to decide whether the character has
 * darkvision and which variant applies; without one the target stays 0. nightVision() lifts the
 * night-vision brightness to the interpolated level, and addPostEffect() turns the grey level into
 * one of STEPS named post effects.
 */
package dev.ixmelix.client;

import dev.ixmelix.HudData;
import dev.ixmelix.ClassData;
import dev.ixmelix.Race;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

// The darkvision overlay: a 0..1 level follows how dark it is at the player's
// eyes, raising the lightmap brightness and greying the scene through a
// quantised post effect. While Night Vision is active the grey goes to zero.
public final class Darkvision {
    private Darkvision() {}

    private static final int STEPS = 5;
    private static final String PREFIX = "darkvision_";

    /**
     * level and prevLevel keep the current and previous tick values so that level(partialTick) can
     * interpolate between them; gray eases on its own.
     */
    private static float level = 0;
    private static float prevLevel = 0;
    private static float gray = 0;

    /**
     * Returns hud[34] when HUD data is present, otherwise 0.
     */
    private static int race() {
        return StatusHud.haveHud ? StatusHud.hud[HudData.RACE] : 0;
    }

    // The darkvision variant that applies: two subclasses grant one, otherwise
    // the race decides. Null means this character has none.
    static String key() {
        if (!StatusHud.haveHud) {
            return null;
        }
        int[] hud = StatusHud.hud;
        // Both subclass checks compare hud[33] with the subclass id for the class in hud[1]; the
        // shadow match uses the "dwarf" key.
        if (hud[HudData.CLASS] == 6 && hud[HudData.SUB] == ClassData.subId(6, "twilight")) {
            return "twilight";
        }
        if (hud[HudData.CLASS] == 8 && hud[HudData.SUB] == ClassData.subId(8, "shadow")) {
            return "dwarf";
        }
        return Race.darkvision(hud[HudData.RACE]) ? Race.darkvisionKey(hud[HudData.RACE]) : null;
    }

    // Brightest of the world light at the eyes and any light-emitting block held in either hand.
    private static int lightAtEyes(LocalPlayer player) {
        // Only BlockItems count as held light, so a held torch can brighten the result above the
        // world light.
        int torch = Math.max(heldLight(player.getMainHandItem()), heldLight(player.getOffhandItem()));
        return Math.max(player.level().getMaxLocalRawBrightness(
                BlockPos.containing(player.getEyePosition())), torch);
    }

    private static int heldLight(ItemStack stack) {
        if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item) {
            // Uses the block's default state, so a held item always reports that state's light
            // emission.
            return item.getBlock().defaultBlockState().getLightEmission();
        }
        return 0;
    }

    // Called every client tick.
    public static void tick(Minecraft mc) {
        prevLevel = level;
        LocalPlayer player = mc.player;
        float target = 0;
        if (player != null && key() != null && !player.isSpectator()) {
            // None at light 7 and above, full at light 2 and below.
            int light = lightAtEyes(player);
            // Light 4 gives (7 - 4) / 5 = 0.6; light 0 gives 1.4, which is clamped to 1.
            target = Mth.clamp((7 - light) / 5f, 0f, 1f);
        }
        // Eases toward the target rather than switching at once.
        level += (target - level) * 0.12f;
        // Each tick closes 12% of the remaining gap. Once within 0.005, it snaps to the target so
        // the value settles exactly.
        if (Math.abs(level - target) < 0.005f) {
            level = target;
        }
        // The grey follows the same target, but drops to zero under Night Vision.
        float strength = player != null && player.hasEffect(MobEffects.NIGHT_VISION) ? 0 : target;
        // Eases toward strength with the same 12% step and snap as level.
        gray += (strength - gray) * 0.12f;
        if (Math.abs(gray - strength) < 0.005f) {
            gray = strength;
        }
    }

    // Level interpolated between the last two ticks.
    public static float level(float partialTick) {
        // partialTick 0 gives prevLevel and 1 gives level.
        return Mth.lerp(partialTick, prevLevel, level);
    }

    // Night-vision brightness raised to at least the darkvision level, or unchanged without darkvision.
    public static float nightVision(float original, float partialTick) {
        return key() != null ? Math.max(original, level(partialTick)) : original;
    }

    // The grey itself: one of STEPS post-effect variants, looked up by name and
    // inserted right after the first entry.
    public static void addPostEffect(List<Identifier> names) {
        // gray 0.5 gives round(2.5) = 3, which selects variant "_3"; gray below 0.1 rounds to 0
        // and adds nothing.
        int step = Math.round(gray * STEPS);
        String kind = key();
        if (step <= 0 || kind == null) {
            return;
        }
        Identifier greyscale = Identifier.fromNamespaceAndPath(
                "dnd", PREFIX + kind + "_" + Math.min(STEPS, step));
        // Inserted at index 1, or at index 0 when the list is empty.
        names.add(Math.min(1, names.size()), greyscale);
    }
}
