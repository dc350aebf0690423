// Stand-in for the game's Font (not available here): measures and wraps text with a plain metric:
// every character (code point) is 6 px wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /**
     * Wraps the text into lines of at most maxWidth px: breaks at spaces where it can, inside a word
     * when the word alone is too wide, and at every line break. Empty text gives one empty line.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            int[] cps = paragraph.codePoints().toArray();
            int start = 0;
            if (cps.length == 0) lines.add(FormattedCharSequence.forward("", Style.EMPTY));
            while (start < cps.length) {
                int end = Math.min(cps.length, start + perLine);
                if (end < cps.length) {
                    // Break after the last space that fits, if any; the space itself is dropped.
                    int space = -1;
                    for (int i = end; i > start; i--) if (cps[i] == ' ') { space = i; break; }
                    if (space > start) end = space;
                }
                lines.add(FormattedCharSequence.forward(new String(cps, start, end - start).stripTrailing(), Style.EMPTY));
                start = end;
                while (start < cps.length && cps[start] == ' ') start++;
            }
        }
        return lines;
    }

    /** The longest start of the text that fits in maxWidth px. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= fit) return text;
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** The characters of a laid-out line as a string. */
    static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
