// Stand-in for the game's NarrationElementOutput (not available here): collects what a widget says
// to the screen reader.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
