// Stand-in for the game's Renderable (not available here): something that extracts what it draws into a
// GuiGraphicsExtractor each frame.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
