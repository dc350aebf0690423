// Stand-in for the game's Window (not available here): no real window, only the gui-scaled size that
// screens and the HUD are laid out in; the host sets it.
package com.mojang.blaze3d.platform;

public final class Window {
    private int guiScaledWidth;
    private int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        setGuiScaledSize(guiScaledWidth, guiScaledHeight);
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** Host: resizes the window. */
    public void setGuiScaledSize(int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Window size must be positive: " + width + "x" + height);
        this.guiScaledWidth = width;
        this.guiScaledHeight = height;
    }
}
