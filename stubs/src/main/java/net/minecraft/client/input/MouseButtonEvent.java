// Stand-in for the game's MouseButtonEvent (not available here): a mouse button press, release or drag
// at a gui-scaled position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
