// Stand-in for the game's MouseButtonInfo (not available here): which mouse button (0 left, 1 right,
// 2 middle) and the modifier keys held.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
