// Stand-in for the game's PlainTextContents (the game isn't available here): literal text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public interface PlainTextContents extends ComponentContents {
    PlainTextContents EMPTY = new LiteralContents("");

    String text();

    static PlainTextContents create(String text) {
        return text.isEmpty() ? EMPTY : new LiteralContents(text);
    }

    record LiteralContents(String text) implements PlainTextContents {
        @Override
        public void appendPlainText(StringBuilder out) {
            out.append(text);
        }

        @Override
        public String toString() {
            return "literal{" + text + "}";
        }
    }
}
