// Stand-in for the game's GameRenderer (not available here): nothing is rendered. Each update starts a
// frame's list of requested post effects (the game itself requests none here), and extractGui extracts
// one frame of GUI: the HUD, then the open screen with Fabric's before/after extract events around it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

public class GameRenderer {
    private final Minecraft minecraft;
    private final List<Identifier> requestedPostEffects = new ArrayList<>();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Starts a frame: the post effects requested for it are gathered anew. */
    public void update(DeltaTracker deltaTracker) {
        requestedPostEffects.clear();
    }

    /** The post effects requested for this frame, in order (a live list). */
    public List<Identifier> getRequestedPostEffects() {
        return requestedPostEffects;
    }

    /** Host: extracts one GUI frame at the window's gui-scaled size with the mouse at (mouseX, mouseY). */
    public GuiGraphicsExtractor extractGui(int mouseX, int mouseY, DeltaTracker deltaTracker) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        minecraft.gui.extractRenderState(graphics, deltaTracker);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            ScreenEvents.beforeExtract(screen).invoker().beforeExtract(screen, graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }
}
