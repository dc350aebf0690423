// Stand-in for the game's Gui (not available here): the in-game HUD and the screen shown over it.
// Opening a screen closes the old one (removed()) and lays the new one out at the window's gui-scaled
// size; null closes the screen. The HUD is the local player's experience bar and level, then the list
// of HUD elements in HudElementRegistry.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.contextualbar.ExperienceBarRenderer;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private final ExperienceBarRenderer experienceBar;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.experienceBar = new ExperienceBarRenderer(minecraft);
    }

    /** The open screen, or null. */
    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        if (screen != null)
            screen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** Extracts the HUD: the experience bar and level, then every registered HUD element in order. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.player != null) extractHotbarAndDecorations(graphics, deltaTracker);
        HudElementRegistry.extractAll(graphics, deltaTracker);
    }

    /** The experience bar, and above it the experience level when it is above 0. */
    private void extractHotbarAndDecorations(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        experienceBar.extractBackground(graphics, deltaTracker);
        if (minecraft.player.experienceLevel > 0) {
            graphics.centeredText(minecraft.font, Integer.toString(minecraft.player.experienceLevel),
                    graphics.guiWidth() / 2, graphics.guiHeight() - 35, 0xFF80FF20);
        }
    }
}
