// Stand-in for the game's FormattedCharSink (not available here): receives the characters of a text one
// code point at a time, with their position and style; false stops the walk.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
