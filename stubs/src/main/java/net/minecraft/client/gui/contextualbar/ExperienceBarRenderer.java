// Stand-in for the game's ExperienceBarRenderer (not available here): the experience bar above the
// hotbar. Its fill (182 px at full progress, 5 px high) is recorded as a fill instead of a sprite.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

public class ExperienceBarRenderer {
    private final Minecraft minecraft;

    public ExperienceBarRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        LocalPlayer player = minecraft.player;
        int left = graphics.guiWidth() / 2 - 91, top = graphics.guiHeight() - 29;
        int width = (int) (player.experienceProgress * 183.0f);
        if (width > 0) graphics.fill(left, top, left + width, top + 5, 0xFF80FF20);
    }
}
