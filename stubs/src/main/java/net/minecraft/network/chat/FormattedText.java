// Stand-in for the game's FormattedText (not available here): a piece of text that a font can measure
// and wrap; here it gives its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
