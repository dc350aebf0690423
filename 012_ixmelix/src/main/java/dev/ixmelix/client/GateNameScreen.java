/*
 * Lets the player type a name for a gate or pick one from the names the server sent, then sends
 * the name back with the gate's link id. Every layout position is worked out from left and top by
 * small helper methods. init() first measures the panel height with top at 0 and only then centres
 * the panel, so the helpers give final positions. A scroll index and a drag flag, shared by
 * drawing and mouse handling, pick which 7 names show. Save sends the typed text, Clear sends an
 * empty name, and all three buttons close the screen.
 */
package dev.ixmelix.client;

import dev.ixmelix.Net;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Lets the player name a gate; gates with the same name lead to each other. */
public class GateNameScreen extends Screen {
    private static final int W = 220;
    private static final int PAD = 8;
    private static final int GAP = 4;
    private static final int LABEL = 0xFF404040;
    private static final int MUTED = 0xFF7A7A7A;
    private static final int ROW_H = 12;
    private static final int ROWS = 7;
    private static final int BAR_W = 6;
    private static final String HINT =
            "Gates with the same name lead to each other. Click a name below to link to it.";

    /**
     * Sent back unchanged with the chosen name; the screen never reads it otherwise.
     */
    private final int link;
    private final String current;
    private final List<String> names;
    private EditBox box;
    private int left;
    private int top;
    /**
     * Panel height, set in init() and used for the button row and background.
     */
    private int h;
    /**
     * Index of the first visible name, kept in the range 0..maxScroll().
     */
    private int scroll = 0;
    private boolean dragging = false;

    public GateNameScreen(int link, String current, List<String> names) {
        super(Component.literal("Name this Gate"));
        this.link = link;
        this.current = current;
        this.names = names;
    }

    private List<FormattedCharSequence> hint() {
        // Wrapped to the inner width of 204 px, so the number of lines moves everything below it.
        return font.split(FormattedText.of(HINT), W - PAD * 2);
    }

    private int hintY() {
        // Leaves room for the 20 px title band and the 18 px edit box, plus padding.
        return top + 20 + 18 + PAD;
    }

    private int boxX() {
        return left + PAD;
    }

    private int boxY() {
        // Each hint line takes 10 px.
        return hintY() + hint().size() * 10 + GAP;
    }

    private int boxW() {
        return W - PAD * 2;
    }

    private int boxH() {
        // Seven 12 px rows plus 4 px of border give 88 px.
        return ROWS * ROW_H + 4;
    }

    private int maxScroll() {
        // For example, 10 names give a maximum scroll of 3.
        return Math.max(0, names.size() - ROWS);
    }

    private boolean scrolls() {
        return names.size() > ROWS;
    }

    // Rows stop short of the scrollbar when there is one.
    private int rowsRight() {
        // Rows end 2 px inside the box, and 7 px further in when a scrollbar is present.
        return boxX() + boxW() - 2 - (scrolls() ? BAR_W + 1 : 0);
    }

    @Override
    protected void init() {
        // Every helper depends on top, so with top at 0 the list's bottom edge equals its offset.
        // The height adds padding and the 20 px button row, and then top is set to centre the
        // panel.
        left = (width - W) / 2;
        top = 0;
        // Measure the height with top at 0, then center the panel vertically.
        int namesBottom = boxY() + boxH();
        h = namesBottom - top + PAD * 2 + 20;
        top = (height - h) / 2;
        // On a re-init such as a resize, the typed text is kept instead of being reset to the
        // current name.
        String keep = box != null ? box.getValue() : current;
        box = new EditBox(font, left + PAD, top + 20, W - PAD * 2, 18, Component.literal("Gate name"));
        box.setMaxLength(32);
        box.setValue(keep);
        addRenderableWidget(box);
        setInitialFocus(box);

        int rowTop = top + h - PAD - 20;
        // Three equal buttons with two gaps: (220 - 16 - 8) / 3 = 65 px each.
        int bw = (W - PAD * 2 - GAP * 2) / 3;
        addRenderableWidget(Button.builder(Component.literal("Save"),
                        b -> send(box.getValue()))
                .bounds(left + PAD, rowTop, bw, 20).build());
        Button clear = Button.builder(Component.literal("Clear name"),
                        b -> send(""))
                .bounds(left + PAD + bw + GAP, rowTop, bw, 20).build();
        // Clear is disabled when the gate has no name yet.
        clear.active = !current.isEmpty();
        addRenderableWidget(clear);
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(left + W - PAD - bw, rowTop, bw, 20).build());
        // Keep the scroll position in range after a re-init.
        scroll = Math.min(scroll, maxScroll());
    }

    private void send(String name) {
        if (ClientPlayNetworking.canSend(Net.GateNamePayload.TYPE)) {
            ClientPlayNetworking.send(new Net.GateNamePayload(link, name));
        }
        // The screen closes even when the payload could not be sent.
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF000000);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + w - 2, y + 3, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 3, y + h - 2, 0xFFFFFFFF);
        g.fill(x + 3, y + h - 3, x + w - 1, y + h - 1, 0xFF555555);
        g.fill(x + w - 3, y + 3, x + w - 1, y + h - 1, 0xFF555555);
    }

    private static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF373737);
        g.fill(x + 1, y + 1, x + w, y + h, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF8B8B8B);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        super.extractBackground(g, mouseX, mouseY, delta);
        panel(g, left, top, W, h);
        g.text(font, "Name this Gate", left + PAD, top + 7, LABEL, false);
        int y = hintY();
        for (FormattedCharSequence line : hint()) {
            g.text(font, line, left + PAD, y, MUTED, false);
            y += 10;
        }
        inset(g, boxX(), boxY(), boxW(), boxH());
        if (names.isEmpty()) {
            g.text(font, "No named gates yet.", boxX() + 4, boxY() + 4, 0xFFC6C6C6, true);
            return;
        }
        // Highlight the row under the mouse and the one matching the typed name.
        int hoveredRow = rowAt(mouseX, mouseY);
        // The stripped typed text, matched against each name while ignoring case.
        String typed = box.getValue().strip();
        // Draws up to 7 rows, fewer when the list ends earlier. With 10 names and scroll 3, that
        // is all 7.
        for (int i = 0; i < Math.min(ROWS, names.size() - scroll); i++) {
            int y2 = boxY() + 2 + i * ROW_H;
            String entry = names.get(scroll + i);
            boolean selected = entry.equalsIgnoreCase(typed);
            if (selected) {
                g.fill(boxX() + 1, y2, rowsRight(), y2 + ROW_H, 0xFF6F6F6F);
            } else if (i == hoveredRow) {
                g.fill(boxX() + 1, y2, rowsRight(), y2 + ROW_H, 0x40FFFFFF);
            }
            // Cut to fit the row width after the marker prefix is added.
            String shown = font.plainSubstrByWidth("⊚ " + entry, rowsRight() - boxX() - 6);
            g.text(font, shown, boxX() + 4, y2 + 2, selected ? 0xFFFFE08A : 0xFFFFFFFF, true);
        }
        if (scrolls()) {
            g.fill(trackX(), trackY(), trackX() + BAR_W, trackY() + trackH(), 0xFF373737);
            int ty = thumbY();
            int th = thumbH();
            g.fill(trackX(), ty, trackX() + BAR_W, ty + th, 0xFFFFFFFF);
            g.fill(trackX() + 1, ty + 1, trackX() + BAR_W, ty + th, 0xFF555555);
            g.fill(trackX() + 1, ty + 1, trackX() + BAR_W - 1, ty + th - 1,
                    dragging ? 0xFFDDDDDD : 0xFFC6C6C6);
        }
    }

    private int trackX() {
        return boxX() + boxW() - 1 - BAR_W;
    }

    private int trackY() {
        return boxY() + 1;
    }

    private int trackH() {
        return boxH() - 2;
    }

    private int thumbH() {
        // Proportional to the visible share of the list, with at least 10 px: a track of 86 px and
        // 14 names give 86 * 7 / 14 = 43 px.
        return Math.max(10, trackH() * ROWS / Math.max(ROWS, names.size()));
    }

    private int thumbY() {
        int room = trackH() - thumbH();
        // Sits at the top at scroll 0 and at the bottom at maxScroll; the zero check avoids
        // dividing by zero.
        return trackY() + (maxScroll() == 0 ? 0 : room * scroll / maxScroll());
    }

    private boolean onTrack(double x, double y) {
        return scrolls() && x >= trackX() && x < trackX() + BAR_W
                && y >= trackY() && y < trackY() + trackH();
    }

    // Puts the thumb's center under the cursor; clamp so the thumb stops at the ends.
    private void dragTo(double y) {
        double room = trackH() - thumbH();
        if (room <= 0) return;
        // Maps the cursor to a fraction of the free track and scales it. For example, with room
        // 43, maxScroll 7 and the cursor at the middle, 0.5 * 7 = 3.5 rounds to 4.
        scroll = (int) Math.round(Math.max(0.0, Math.min(1.0, (y - trackY() - thumbH() / 2.0) / room)) * maxScroll());
    }

    /** The list row at the given position, or -1 if none. */
    private int rowAt(double x, double y) {
        // Only hits inside the row area count; the scrollbar and the box border return -1.
        if (x < boxX() + 1 || x >= rowsRight()
                || y < boxY() + 2 || y >= boxY() + 2 + ROW_H * ROWS) {
            return -1;
        }
        int i = (int) ((y - boxY() - 2) / ROW_H);
        // Blank rows below the last name return -1.
        return i < Math.min(ROWS, names.size() - scroll) ? i : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The scrollbar track is checked first, so a click on it starts a drag and never reaches
        // the rows.
        if (onTrack(event.x(), event.y())) {
            dragging = true;
            dragTo(event.y());
            return true;
        }
        int i = rowAt(event.x(), event.y());
        if (i >= 0) {
            // Fill in the text, leaving the actual Save to the player.
            box.setValue(names.get(scroll + i));
            Button.playButtonClickSound(minecraft.getSoundManager());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            dragTo(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a drag, whatever was clicked.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) {
        // Moves one row per wheel event, whatever its size and wherever the mouse is; scrolling up
        // (positive sy) moves toward the first name.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(sy)));
        return true;
    }
}
