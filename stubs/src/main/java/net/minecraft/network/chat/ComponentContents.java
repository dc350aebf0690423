// Stand-in for the game's ComponentContents (the game isn't available here): what a component says
// itself, before its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Adds the plain text of these contents (translations resolved) to the builder. */
    void appendPlainText(StringBuilder out);
}
