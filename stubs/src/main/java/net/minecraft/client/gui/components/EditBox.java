// Stand-in for the game's EditBox (not available here): a one-line text field. It keeps its text (cut to
// the max length), a cursor, an editable flag and a text colour; typed characters are inserted at the
// cursor while it has focus, Backspace/Delete/arrows/Home/End edit and move, and every change of the
// text is passed to the responder.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private int textColor = 0xFFE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) changeValue(value.substring(0, maxLength));
    }

    /** Replaces the text (cut to the max length) and puts the cursor at its end. */
    public void setValue(String text) {
        changeValue(text.length() > maxLength ? text.substring(0, maxLength) : text);
        cursorPos = value.length();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.max(0, Math.min(value.length(), position));
    }

    /** Inserts text at the cursor, as much of it as the max length leaves room for. */
    public void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0 || text.isEmpty()) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        changeValue(value.substring(0, cursorPos) + add + value.substring(cursorPos));
        cursorPos += add.length();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        int cp = event.codepoint();
        if (Character.isISOControl(cp) || cp == '\u00a7') return false;
        insertText(Character.toString(cp));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursorPos > 0) {
                    changeValue(value.substring(0, cursorPos - 1) + value.substring(cursorPos));
                    cursorPos--;
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursorPos < value.length()) changeValue(value.substring(0, cursorPos) + value.substring(cursorPos + 1));
            }
            case InputConstants.KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case InputConstants.KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case InputConstants.KEY_HOME -> setCursorPosition(0);
            case InputConstants.KEY_END -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int offset = (int) event.x() - getX() - PADDING;
        setCursorPosition(font.plainSubstrByWidth(value, Math.max(0, offset)).length());
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        String shown = font.plainSubstrByWidth(value, width - PADDING * 2);
        graphics.text(font, shown, getX() + PADDING, getY() + (height - 8) / 2, isEditable ? textColor : 0xFF707070, true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public boolean canConsumeInput() {
        return visible && isFocused() && isEditable;
    }

    private void changeValue(String text) {
        value = text;
        if (responder != null) responder.accept(text);
    }
}
