// Stand-in for the game's GuiGraphicsExtractor (not available here): collects what a screen or HUD
// element would draw. Nothing is painted: texts (string, position, colour, shadow), fills, items and the
// tooltip are recorded in the order drawn; the texts can be read back. Positions are recorded after the pose
// (translate/scale) is applied, so they are where the drawing would land on the gui-scaled screen.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Pose pose = new Pose();
    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<ItemDraw> items = new ArrayList<>();
    private FrameTooltip tooltip;

    /** Host: a fresh, empty extraction for a gui-scaled screen of that size. */
    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /**
     * The transform stack applied to what is drawn. (The game's is JOML's Matrix3x2fStack; JOML isn't
     * on this build's class path, so this stand-in has its own with the same calls.)
     */
    public Pose pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        fills.add(new Fill(pose.x(x0), pose.y(y0), pose.x(x1), pose.y(y1), color));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, pose.x(x), pose.y(y), color, shadow));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, Font.plain(text), x, y, color, shadow);
    }

    /** Text centred on x, with a shadow. */
    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** An item icon (16 x 16) at the position. */
    public void item(ItemStack stack, int x, int y) {
        items.add(new ItemDraw(stack, pose.x(x), pose.y(y)));
    }

    /** The tooltip shown at the end of this frame; a later call replaces an earlier one. */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        tooltip = new FrameTooltip(List.copyOf(lines), x, y);
    }

    // ---- read back by the host ----

    public List<Text> texts() {
        return Collections.unmodifiableList(texts);
    }

    public record Text(String text, int x, int y, int color, boolean shadow) {
    }

    public record Fill(int x0, int y0, int x1, int y1, int color) {
    }

    public record ItemDraw(ItemStack stack, int x, int y) {
    }

    public record FrameTooltip(List<Component> lines, int x, int y) {
    }

    /** A stack of 2D transforms made of a scale and a translation. */
    public static final class Pose {
        private final Deque<float[]> saved = new ArrayDeque<>();
        // scaleX, scaleY, translateX, translateY
        private float[] m = {1, 1, 0, 0};

        public Pose pushMatrix() {
            saved.push(m.clone());
            return this;
        }

        public Pose popMatrix() {
            if (saved.isEmpty()) throw new IllegalStateException("popMatrix without a matching pushMatrix");
            m = saved.pop();
            return this;
        }

        public Pose translate(float x, float y) {
            m[2] += m[0] * x;
            m[3] += m[1] * y;
            return this;
        }

        public Pose scale(float x, float y) {
            m[0] *= x;
            m[1] *= y;
            return this;
        }

        int x(int x) {
            return Math.round(m[2] + m[0] * x);
        }

        int y(int y) {
            return Math.round(m[3] + m[1] * y);
        }
    }
}
