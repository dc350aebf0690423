/*
 * Implements the HUD settings screen. Buttons change HudConfig, and every change goes through
 * changed(), which saves, notifies the server, and rebuilds the widgets so their labels and
 * enabled states match the new values. The preview rectangle is recomputed from the current stats
 * and config on each frame and on each mouse event, so drawing, hit testing and dragging always
 * agree. A left press inside the preview starts a drag. Drag events turn the new top-left corner
 * into screen fractions, and the release saves once.
 */
package dev.ixmelix.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** The HUD preferences screen: presets, a toggle, drag-to-place, and a live preview. */
public class HudEditScreen extends Screen {
    /**
     * The screen that onClose() returns to.
     */
    private final Screen parent;
    private boolean dragging = false;
    /**
     * Offset from the preview's top-left corner to the press point, so the HUD does not jump under
     * the cursor while dragging.
     */
    private double grabX;
    private double grabY;

    public HudEditScreen(Screen parent) {
        super(Component.literal("HUD Settings"));
        this.parent = parent;
    }

    /** Real stats when the server has sent them, otherwise sample numbers. */
    private static int[] values() {
        return StatusHud.haveHud && StatusHud.showable(StatusHud.hud) ? StatusHud.hud : StatusHud.sample();
    }

    /** Screen bounds of the HUD preview: x, y, width, height. */
    private int[] hudRect() {
        // Size comes from the unscaled text lines multiplied by the scale, then StatusHud places
        // that box on the screen using the stored fractions.
        List lines = StatusHud.lines(values(), HudConfig.stacked);
        int[] box = StatusHud.size(font, lines);
        int w = Math.round(box[0] * HudConfig.scale);
        int h = Math.round(box[1] * HudConfig.scale);
        int[] xy = StatusHud.position(this.width, this.height, w, h);
        return new int[] {xy[0], xy[1], w, h};
    }

    private void changed() {
        HudConfig.save();
        IxmeLixClient.sendHudMode();
        // Rebuilding reruns init(), which is what refreshes the button labels and the alwaysOn
        // captured in the lambdas.
        this.rebuildWidgets();
    }

    private void placePreset(int index) {
        // The rectangle is only used by the above-hotbar case, which needs the scaled width and
        // height.
        int[] rect = hudRect();
        switch (index) {
            case 0 -> {
                HudConfig.fx = 0.0F;
                HudConfig.fy = 0.0F;
            }
            case 1 -> {
                HudConfig.fx = 0.5F;
                HudConfig.fy = 0.0F;
            }
            case 2 -> {
                HudConfig.fx = 1.0F;
                HudConfig.fy = 0.0F;
            }
            case 3 -> {
                HudConfig.fx = 0.0F;
                HudConfig.fy = 1.0F;
            }
            case 5 -> {
                HudConfig.fx = 1.0F;
                HudConfig.fy = 1.0F;
            }
            // Index 4 and any unlisted index land here.
            default -> {
                // Above the hotbar, centered.
                float[] frac = StatusHud.fractions(
                        this.width, this.height, rect[2], rect[3], this.width / 2.0 - rect[2] / 2.0, this.height - 72 - rect[3]);
                HudConfig.fx = 0.5F;
                HudConfig.fy = frac[1];
            }
        }
        changed();
    }

    @Override
    protected void init() {
        int panelWidth = 210;
        // Two half-width buttons with a 4-pixel gap: 103 + 4 + 103 = 210, so the right one starts
        // at left + 107.
        int half = (panelWidth - 4) / 2;
        int left = this.width / 2 - panelWidth / 2;
        int y = this.height / 2 - 62;
        boolean alwaysOn = HudConfig.mode == HudConfig.MODE_ALWAYS;

        addRenderableWidget(Button.builder(
                        Component.literal(alwaysOn ? "Show: Always on screen" : "Show: Action bar (original)"),
                        b -> {
                            // The mode button stays active in both modes, because it is the only
                            // way back to always-on.
                            HudConfig.mode = alwaysOn ? HudConfig.MODE_ACTION_BAR : HudConfig.MODE_ALWAYS;
                            changed();
                        })
                .bounds(left, y, panelWidth, 20)
                .build());
        y += 24;

        Button layout = Button.builder(
                        Component.literal(HudConfig.stacked ? "Layout: Stacked" : "Layout: One line"),
                        b -> {
                            HudConfig.stacked = !HudConfig.stacked;
                            changed();
                        })
                .bounds(left, y, half, 20)
                .build();
        Button bg = Button.builder(
                        Component.literal(HudConfig.background ? "Background: On" : "Background: Off"),
                        b -> {
                            HudConfig.background = !HudConfig.background;
                            changed();
                        })
                .bounds(left + panelWidth - half, y, half, 20)
                .build();
        y += 24;

        Button size = Button.builder(
                        Component.literal("Size: " + Math.round(HudConfig.scale * 100) + "%"),
                        b -> {
                            // Finds the preset equal to the current scale within 0.01. If none
                            // matches, such as a hand-edited 1.1, index stays 0 and the next value
                            // is 0.75.
                            int index = 0;
                            for (int i = 0; i < HudConfig.SCALES.length; i++) {
                                if (Math.abs(HudConfig.SCALES[i] - HudConfig.scale) < 0.01F) index = i;
                            }
                            // Wraps from 1.5 back to 0.5.
                            HudConfig.scale = HudConfig.SCALES[(index + 1) % HudConfig.SCALES.length];
                            changed();
                        })
                .bounds(left, y, panelWidth, 20)
                .build();
        y += 28;

        String[] presets = {"Top Left", "Top Center", "Top Right", "Bottom Left", "Above Hotbar", "Bottom Right"};
        var presetButtons = new java.util.ArrayList<Button>();
        // Three columns of 68 pixels with 3-pixel gaps start at 0, 71 and 142 and end exactly at
        // 210. Indices 0–2 fill the top row and 3–5 the bottom row.
        int third = (panelWidth - 6) / 3;
        for (int i = 0; i < presets.length; i++) {
            final int index = i;
            presetButtons.add(Button.builder(Component.literal(presets[i]), b -> placePreset(index))
                    .bounds(left + (i % 3) * (third + 3), y + (i / 3) * 22, third, 20)
                    .build());
        }
        // Two 22-pixel preset rows plus a 6-pixel gap before Done.
        y += 50;

        Button done = Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(left, y, panelWidth, 20)
                .build();

        for (Button button : new Button[] {layout, bg, size}) {
            // In action-bar mode, layout, size and placement do not apply, so these buttons are
            // shown but disabled.
            button.active = alwaysOn;
            addRenderableWidget(button);
        }
        for (Button button : presetButtons) {
            button.active = alwaysOn;
            addRenderableWidget(button);
        }
        addRenderableWidget(done);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // A translucent black wash over the whole screen so the preview stands out from the world
        // behind it.
        gui.fill(0, 0, this.width, this.height, 0x40000000);

        boolean alwaysOn = HudConfig.mode == HudConfig.MODE_ALWAYS;
        int[] rect = hudRect();
        boolean hovered = alwaysOn
                && mouseX >= rect[0]
                && mouseX < rect[0] + rect[2]
                && mouseY >= rect[1]
                && mouseY < rect[1] + rect[3];

        // The HUD preview, dimmed when it is only shown in the action bar.
        StatusHud.draw(gui, font, StatusHud.lines(values(), HudConfig.stacked), rect[0], rect[1], HudConfig.scale, alwaysOn ? 255 : 110);
        if (alwaysOn) {
            // Outline it so the drop target is unmistakable.
            int frame = dragging || hovered ? 0xFFFFFFFF : 0x80FFFFFF;
            int x0 = rect[0] - 1;
            int y0 = rect[1] - 1;
            int x1 = rect[0] + rect[2] + 1;
            int y1 = rect[1] + rect[3] + 1;
            // Four one-pixel strips (top, bottom, left, right) form a frame one pixel outside the
            // preview. The side strips skip the corners that the top and bottom strips already
            // cover.
            gui.fill(x0, y0, x1, y0 + 1, frame);
            gui.fill(x0, y1 - 1, x1, y1, frame);
            gui.fill(x0, y0 + 1, x0 + 1, y1 - 1, frame);
            gui.fill(x1 - 1, y0 + 1, x1, y1 - 1, frame);
        }

        int top = this.height / 2 - 84;
        gui.centeredText(this.font, "Dungeons & Crafting HUD", this.width / 2, top, 0xFFFFFFFF);
        gui.centeredText(
                this.font,
                alwaysOn
                        ? "Drag the HUD to move it, or pick a spot below."
                        : "Original: shown in the action bar while holding a spell focus or weapon.",
                this.width / 2,
                top + 11,
                0xFFAAAAAA);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so a press on a button never starts a drag even where the
        // two overlap.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only the left button (0) starts a drag, and only in always-on mode, matching the outline
        // and hover logic.
        if (HudConfig.mode != HudConfig.MODE_ALWAYS || event.button() != 0) return false;
        int[] rect = hudRect();
        if (event.x() >= rect[0]
                && event.x() < rect[0] + rect[2]
                && event.y() >= rect[1]
                && event.y() < rect[1] + rect[3]) {
            dragging = true;
            grabX = event.x() - rect[0];
            grabY = event.y() - rect[1];
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Without a drag in progress, the event goes to the default handling so other widgets
        // still receive it.
        if (!dragging) return super.mouseDragged(event, dx, dy);
        int[] rect = hudRect();
        double x = event.x() - grabX;
        double y = event.y() - grabY;
        // Snaps when the HUD's center is within 4 pixels of the screen's center. For example, with
        // width 400 and HUD width 100, an x of 147 gives 147 + 50 − 200 = −3, so x becomes 150.
        if (Math.abs(x + rect[2] / 2.0 - this.width / 2.0) < 4) x = this.width / 2.0 - rect[2] / 2.0; // snap to center
        // The fractions are stored on every drag event but saved only on release, so the preview
        // follows the mouse without writing the file each frame.
        float[] frac = StatusHud.fractions(this.width, this.height, rect[2], rect[3], x, y);
        HudConfig.fx = frac[0];
        HudConfig.fy = frac[1];
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragging) {
            dragging = false;
            HudConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        // Saves again so that closing in any way keeps the current values.
        HudConfig.save();
        this.minecraft.gui.setScreen(this.parent);
    }
}
