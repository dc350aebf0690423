// Stand-in for the game's AbstractSliderButton (not available here): a slider holding a value from 0 to
// 1. Clicking or dragging moves the 8 px handle under the mouse, the arrow keys step it while focused;
// each change calls applyValue, and updateMessage refreshes the label.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps a 0..1 value; clicks, drags and arrow keys all pass through setValue, which calls
 * applyValue only on a change but updateMessage every time.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;

    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        // Clamped here at construction, whereas the game's constructor stores the value as given.
        this.value = Math.max(0.0, Math.min(1.0, value));
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event.x());
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event.x());
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) return false;
        if (event.key() != InputConstants.KEY_LEFT && event.key() != InputConstants.KEY_RIGHT) return false;
        double step = 1.0 / Math.max(1, width - HANDLE);
        setValue(value + (event.key() == InputConstants.KEY_LEFT ? -step : step));
        return true;
    }

    /** The handle's centre runs from x + 4 to x + width - 4. */
    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (getX() + HANDLE / 2.0)) / Math.max(1, width - HANDLE));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int hx = getX() + (int) (value * (width - HANDLE));
        graphics.fill(hx, getY(), hx + HANDLE, getY() + height, active ? 0xFFC6C6C6 : 0xFF707070);
        Font font = font();
        String label = getMessage().getString();
        graphics.text(font, label, getX() + (width - font.width(label)) / 2, getY() + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
