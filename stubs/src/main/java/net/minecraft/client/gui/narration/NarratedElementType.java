// Stand-in for the game's NarratedElementType (not available here): the kind of a narrated piece.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
