/*
 * Decides, from the shared StatusHud array, whether the XP bar shows the D&D level: slot 0 must be
 * 1 and slot 2 positive. Slots 2 and 3 then feed the level and LevelData.progress.
 */
package dev.ixmelix.client;

import dev.ixmelix.HudData;
import dev.ixmelix.LevelData;

/**
 * Server-driven D&D XP: the status packet carries the level and progress shown on the XP bar.
 */
public final class DndXpBar {
    private DndXpBar() {
    }

    /** Whether the D&D level/progress should take over the vanilla bar. */
    public static boolean active() {
        int[] h = StatusHud.hud;
        return StatusHud.haveHud && h[0] == 1 && h[2] > 0;
    }

    public static int level() {
        return StatusHud.hud[HudData.LEVEL];
    }

    public static float progress() {
        return LevelData.progress(StatusHud.hud[HudData.LEVEL], StatusHud.hud[HudData.XP]);
    }
}
